/*
 * Holds the current password, the new password and a repeat of it for confirmation.
 */
package com.alrezo.sinoman.api.models

data class PasswordChangeRequest(
    val current_password: String,
    val password: String,
    val password_confirmation: String
)
