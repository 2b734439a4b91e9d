/*
 * Holds one BSPS record parsed by Gson, with annotations mapping JSON keys onto differently named
 * properties, such as no_kk onto nik.
 */
package com.alrezo.sinoman.api.models

import com.google.gson.annotations.SerializedName

/**
 * status has no annotation, so under Gson's default naming it reads the JSON key status.
 */
data class BspsDetailData(
    @SerializedName("id_gunkid")
    val id: Int,
    @SerializedName("kepala_rumah_tangga")
    val nama: String?,
    @SerializedName("no_kk")
    val nik: String?,
    @SerializedName("padukuhan")
    val padukuhan: String?,
    @SerializedName("kalurahan")
    val kelurahan: String?,
    @SerializedName("kapanewon")
    val kapanewon: String?,
    val status: String?,
    @SerializedName("createdAt")
    val createdAt: String?
)
