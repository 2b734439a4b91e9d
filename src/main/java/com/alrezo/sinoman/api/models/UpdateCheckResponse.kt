/*
 * Maps an update-check JSON reply with Gson, renaming snake_case keys to camelCase properties;
 * version is nullable and may be absent.
 */
package com.alrezo.sinoman.api.models

import com.google.gson.annotations.SerializedName

data class UpdateCheckResponse(
    @SerializedName("update_available")
    val updateAvailable: Boolean,
    
    @SerializedName("is_mandatory")
    val isMandatory: Boolean = false,
    
    @SerializedName("is_supported")
    val isSupported: Boolean = true,
    
    val version: AppVersion? = null,
    
    val message: String
)
