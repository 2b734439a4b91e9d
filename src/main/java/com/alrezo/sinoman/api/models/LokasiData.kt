package com.alrezo.sinoman.api.models

import com.google.gson.annotations.SerializedName

/**
 * Data model for location Data
 */
data class LokasiData(
    @SerializedName("latitude") val latitude: Double,
    @SerializedName("longitude") val longitude: Double,
    @SerializedName("alamat") val alamat: String,
    @SerializedName("kabupaten") val kabupaten: String,
    @SerializedName("kapanewon") val kapanewon: String,
    @SerializedName("kelurahan") val kelurahan: String,
    @SerializedName("padukuhan") val padukuhan: String
)
