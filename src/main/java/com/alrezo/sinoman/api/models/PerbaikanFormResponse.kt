package com.alrezo.sinoman.api.models

import com.google.gson.annotations.SerializedName

/**
 * Response dari API setelah submit form perbaikan
 */
data class PerbaikanFormResponse(
    @SerializedName("success")
    val success: Boolean,
    
    @SerializedName("message")
    val message: String,
    
    @SerializedName("data")
    val data: PerbaikanFormData?
)
