package com.alrezo.sinoman.api.models

import com.google.gson.annotations.SerializedName

/**
 * Response for RUSUN detail endpoint
 */
data class RusunDetailResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("message") val message: String,
    @SerializedName("data") val data: RusunDetailData
)
