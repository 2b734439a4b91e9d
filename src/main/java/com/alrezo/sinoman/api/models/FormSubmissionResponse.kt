package com.alrezo.sinoman.api.models

import com.google.gson.annotations.SerializedName

// Response Model
data class FormSubmissionResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("message") val message: String,
    @SerializedName("data") val data: FormSubmissionData?
)
