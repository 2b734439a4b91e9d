package com.alrezo.sinoman.api.models

import com.google.gson.annotations.SerializedName

// ============================================================
// MODEL BSPS
// ============================================================

/**
 * Item pendaftar BSPS
 */
data class BspsPendaftarItem(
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

    // Backend mengirim createdAt (bukan created_at)
    @SerializedName("createdAt")
    val createdAt: String?
)
