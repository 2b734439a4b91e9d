package com.alrezo.sinoman.api.models

import com.google.gson.annotations.SerializedName

/**
 * url is loaded as it is by Glide, so the server sends an absolute URL.
 */
data class RtlhPhoto(
    @SerializedName("id") val id: Int,
    @SerializedName("url") val url: String,
    @SerializedName("kategori") val kategori: String
)
