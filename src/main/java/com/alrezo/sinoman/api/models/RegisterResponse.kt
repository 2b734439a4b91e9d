/*
 * Returns token, user and message, and verification_required defaults to true in the constructor.
 */
package com.alrezo.sinoman.api.models

data class RegisterResponse(
    val token: String,
    val user: User,
    val message: String,
    val verification_required: Boolean = true
)
