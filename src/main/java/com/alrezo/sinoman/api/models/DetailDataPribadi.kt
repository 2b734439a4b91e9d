package com.alrezo.sinoman.api.models

import com.google.gson.annotations.SerializedName

// ============================================================
// MODEL — Detail Data Pribadi
// ============================================================

data class DetailDataPribadi(
    @SerializedName("nama")               val nama: String,
    @SerializedName("nik")                val nik: String,
    @SerializedName("tempatLahir")        val tempatLahir: String,
    @SerializedName("noKk")               val noKk: String,
    @SerializedName("telepon")            val telepon: String,
    @SerializedName("email")              val email: String,
    @SerializedName("jenisKelamin")       val jenisKelamin: String,
    @SerializedName("status")             val status: String,
    @SerializedName("tanggalPendaftaran") val createdAt: String,
    @SerializedName("lokasi")             val lokasi: DetailLokasi?,
    @SerializedName("validasi_pkp")       val validasiPkp: DetailValidasiPkp?,
    @SerializedName("rtlh_photos")        val rtlhPhotos: List<RtlhPhoto>?
)
