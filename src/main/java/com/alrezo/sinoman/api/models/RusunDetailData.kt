/*
 * Describes one registration record that Gson fills from the JSON keys given in each
 * SerializedName annotation.
 */
package com.alrezo.sinoman.api.models

import com.google.gson.annotations.SerializedName

/**
 * The property score reads the JSON key totalScore and, like lokasi, pertanyaanRusun and
 * validasiPkp, is nullable, so callers must check for null.
 */
data class RusunDetailData(
    @SerializedName("id") val id: Int,
    @SerializedName("id_pendaftaran") val idPendaftaran: String,
    @SerializedName("dataPribadi") val dataPribadi: DetailDataPribadi,
    @SerializedName("lokasi") val lokasi: DetailLokasi?,
    @SerializedName("pertanyaanRusun") val pertanyaanRusun: AmbilPertanyaanRusun?,
    @SerializedName("totalScore") val score: Int?,
    @SerializedName("validasiPkp") val validasiPkp: DetailValidasiPkp?,
    @SerializedName("createdAt") val createdAt: String,
    @SerializedName("updatedAt") val updatedAt: String
)
