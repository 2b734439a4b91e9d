package com.alrezo.sinoman.api.models

/**
 * Asks for a reset code for this email; the code itself is sent with PasswordResetVerifyRequest.
 */
data class PasswordResetRequest(
    val email: String
)
