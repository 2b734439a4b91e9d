package com.alrezo.sinoman.api.models

// Response dari login
data class LoginResponse(
    val token: String,
    val user: User,
    val message: String,
    val verification_required: Boolean = false
)
