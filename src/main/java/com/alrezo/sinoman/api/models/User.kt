/*
 * Maps a user JSON object; email_verified is read into a nullable Int.
 */
package com.alrezo.sinoman.api.models

import com.google.gson.annotations.SerializedName

data class User(
    val id: Int,
    val name: String,
    val email: String,
    val phone: String?,
    val role: String,
    val about_me: String?,
    val profile_image: String?,
    val created_at: String,
    val updated_at: String,
    @SerializedName("email_verified")
    val emailVerifiedInt: Int?,
    val padukuhan: String?,
    val kelurahan: String?,
    val kapanewon: String?
) {
    /**
     * Only 1 means verified; null, 0 or any other number gives false.
     */
    val isEmailVerified: Boolean get() = emailVerifiedInt == 1
}
