/*
 * Carries only a new password, with no current password or confirmation field.
 */
package com.alrezo.sinoman.api.models

data class PasswordChangeAdminRequest(
    val password: String
)
