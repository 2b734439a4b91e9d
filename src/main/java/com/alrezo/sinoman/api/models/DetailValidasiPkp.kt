/*
 * Holds one record that Gson maps from snake_case JSON keys; nik is declared non-null, while
 * status, keterangan and validatedAt are nullable.
 */
package com.alrezo.sinoman.api.models

import com.google.gson.annotations.SerializedName

data class DetailValidasiPkp(
    @SerializedName("id") val id: Int,
    @SerializedName("nik") val nik: String,
    @SerializedName("status") val status: String?,
    @SerializedName("keterangan") val keterangan: String?,
    @SerializedName("validated_at") val validatedAt: String?
)
