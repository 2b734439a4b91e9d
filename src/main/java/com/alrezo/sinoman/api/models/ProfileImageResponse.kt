/*
 * Reports an image result with a required imageUrl; message defaults to null in the constructor.
 */
package com.alrezo.sinoman.api.models

data class ProfileImageResponse(
    val success: Boolean,
    val imageUrl: String,
    val message: String? = null
)
