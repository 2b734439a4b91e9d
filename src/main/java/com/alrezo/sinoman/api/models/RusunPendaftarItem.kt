/*
 * Holds one row of a registrant list, filled by Gson from the JSON keys named in the annotations.
 */
package com.alrezo.sinoman.api.models

import com.google.gson.annotations.SerializedName

/**
 * tglDaftar reads tanggalPendaftaran and score reads totalScore, and here score is non-nullable;
 * only lokasi may be null.
 */
data class RusunPendaftarItem(
    @SerializedName("id") val id: Int,
    @SerializedName("id_pendaftaran") val idPendaftaran: String,
    @SerializedName("nama") val nama: String,
    @SerializedName("nik") val nik: String,
    @SerializedName("lokasi") val lokasi: DetailLokasi?,
    @SerializedName("tanggalPendaftaran") val tglDaftar: String,
    @SerializedName("totalScore") val score: Int,
    @SerializedName("status") val status: String
)
