package com.alrezo.sinoman.api.models

import com.google.gson.annotations.SerializedName

// Response untuk detail 1 BSPS
data class BspsDetailResponse(
    @SerializedName("success")
    val success: Boolean,
    @SerializedName("message")
    val message: String,
    @SerializedName("data")
    val data: BspsDetailData
)
