package com.alrezo.sinoman.api.models

/**
 * Represents an error response from the API: a message and optional
 * per-field error lists.
 */
data class ApiError(
    val message: String,
    val errors: Map<String, List<String>>? = null
)
