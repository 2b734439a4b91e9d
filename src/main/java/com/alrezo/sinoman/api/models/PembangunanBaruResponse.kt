/*
 * Gson reads this reply by its annotated JSON keys; data is nullable, so callers must check it.
 */
package com.alrezo.sinoman.api.models

import com.google.gson.annotations.SerializedName

data class PembangunanBaruResponse(
    @SerializedName("success")
    val success: Boolean,

    @SerializedName("message")
    val message: String,

    @SerializedName("data")
    val data: PembangunanBaruData?
)
