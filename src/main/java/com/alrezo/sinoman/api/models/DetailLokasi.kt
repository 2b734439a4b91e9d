/*
 * Holds one location record that Gson maps from the JSON keys named in each SerializedName; apart
 * from id, any field, including both coordinates, may be null.
 */
package com.alrezo.sinoman.api.models

import com.google.gson.annotations.SerializedName

data class DetailLokasi(
    @SerializedName("id") val id: Int,
    @SerializedName("alamat") val alamat: String?,
    @SerializedName("padukuhan") val padukuhan: String?,
    @SerializedName("kelurahan") val kelurahan: String?,
    @SerializedName("kapanewon") val kapanewon: String?,
    @SerializedName("latitude") val latitude: Double?,
    @SerializedName("longitude") val longitude: Double?
)
