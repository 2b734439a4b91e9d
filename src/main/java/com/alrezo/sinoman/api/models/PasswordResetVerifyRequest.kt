/*
 * Pairs an email and reset code with a new password and its confirmation.
 */
package com.alrezo.sinoman.api.models

data class PasswordResetVerifyRequest(
    val email: String,
    val reset_code: String,
    val password: String,
    val password_confirmation: String
)
