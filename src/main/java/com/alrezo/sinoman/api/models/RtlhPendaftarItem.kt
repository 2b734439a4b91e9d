package com.alrezo.sinoman.api.models

import com.google.gson.annotations.SerializedName

/**
 * Same JSON keys as RusunPendaftarItem.
 */
data class RtlhPendaftarItem(
    @SerializedName("id") val id: Int,
    @SerializedName("id_pendaftaran") val idPendaftaran: String,
    @SerializedName("nama") val nama: String?,
    @SerializedName("nik") val nik: String?,
    @SerializedName("lokasi") val lokasi: DetailLokasi?,
    @SerializedName("tanggalPendaftaran") val tglDaftar: String?,
    @SerializedName("totalScore") val score: Int,
    @SerializedName("status") val status: String?
)
