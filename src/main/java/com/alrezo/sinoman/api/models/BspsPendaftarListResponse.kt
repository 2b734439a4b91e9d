package com.alrezo.sinoman.api.models

import com.google.gson.annotations.SerializedName

// Response untuk list pendaftar
data class BspsPendaftarListResponse(
    @SerializedName("success")
    val success: Boolean,
    @SerializedName("message")
    val message: String,
    @SerializedName("data")
    val data: List<BspsPendaftarItem>
)
