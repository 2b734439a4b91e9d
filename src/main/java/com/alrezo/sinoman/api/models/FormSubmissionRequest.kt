package com.alrezo.sinoman.api.models

import com.google.gson.annotations.SerializedName

// Root Request Model
data class FormSubmissionRequest(
    @SerializedName("nama") val nama: String,
    @SerializedName("nik") val nik: String,
    @SerializedName("tempat_lahir") val tempatLahir: String,
    @SerializedName("jenis_kelamin") val jenisKelamin: String,
    @SerializedName("no_kk") val nokk: String,
    @SerializedName("telepon") val telepon: String,
    @SerializedName("email") val email: String,
    @SerializedName("tanda_tangan") val tandaTangan: String,
    @SerializedName("tanggal_pendaftaran") val tanggalPendaftaran: String,
    @SerializedName("jenis_bantuan") val jenisBantuan: String,
    @SerializedName("lokasi") val lokasi: LokasiData,
    @SerializedName("pertanyaan_rtlh") val pertanyaanRTLH: PertanyaanRTLH?, // Nullable
    @SerializedName("pertanyaan_rusun") val pertanyaanRusun: PertanyaanRusun?, // Nullable
    @SerializedName("pkp_validation") val pkpValidation: PkpValidationData? // Nullable
)
