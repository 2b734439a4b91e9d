/*
 * Plain holder keyed by userId; other fields default to null, and completionPercentage to zero.
 */
package com.alrezo.sinoman.api.models

data class ExtendedProfileData(
    val userId: Int,
    val about: String? = null,
    val phone: String? = null,
    val profileImageUrl: String? = null,
    val completionPercentage: Int = 0
)
