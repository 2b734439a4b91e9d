/*
 * Describes one released app build as Gson reads it, mapping each snake_case JSON key to a
 * camelCase property.
 */
package com.alrezo.sinoman.api.models

import com.google.gson.annotations.SerializedName

/**
 * Only releaseNotes is declared nullable. createdAt and updatedAt are kept as raw Strings rather
 * than parsed dates.
 */
data class AppVersion(
    val id: Int,
    @SerializedName("version_code") val versionCode: Int,
    @SerializedName("version_name") val versionName: String,
    @SerializedName("release_notes") val releaseNotes: String?,
    @SerializedName("download_url") val downloadUrl: String,
    @SerializedName("is_mandatory") val isMandatory: Boolean,
    @SerializedName("min_supported_version") val minSupportedVersion: Int,
    @SerializedName("created_at") val createdAt: String,
    @SerializedName("updated_at") val updatedAt: String
)
