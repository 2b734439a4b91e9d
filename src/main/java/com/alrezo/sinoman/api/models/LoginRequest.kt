package com.alrezo.sinoman.api.models

// Request
data class LoginRequest(
    val email: String,
    val password: String,
    val device_name: String
)
