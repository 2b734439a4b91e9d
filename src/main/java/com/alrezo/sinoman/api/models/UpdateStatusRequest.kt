/*
 * Holds one status string, serialized under the explicit JSON key status.
 */
package com.alrezo.sinoman.api.models

import com.google.gson.annotations.SerializedName

data class UpdateStatusRequest(
    @SerializedName("status")
    val status: String
)
