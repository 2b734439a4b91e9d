/*
 * Request pairing an email with a verification_code string.
 */
package com.alrezo.sinoman.api.models

data class VerifyEmailRequest(
    val email: String,
    val verification_code: String
)
