/*
 * Carries six required strings, with password and password_confirmation kept as separate fields.
 */
package com.alrezo.sinoman.api.models

data class RegisterRequest(
    val name: String,
    val email: String,
    val phone: String,
    val password: String,
    val password_confirmation: String,
    val device_name: String
)
