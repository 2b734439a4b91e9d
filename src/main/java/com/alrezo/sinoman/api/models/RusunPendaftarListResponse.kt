package com.alrezo.sinoman.api.models

import com.google.gson.annotations.SerializedName

/**
 * Root Response
 */
data class RusunPendaftarListResponse(
        @SerializedName("success") val success: Boolean,
        @SerializedName("message") val message: String,
        @SerializedName("data") val data: List<RusunPendaftarItem>
)
