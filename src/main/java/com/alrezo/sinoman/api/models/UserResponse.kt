/*
 * Pairs a non-nullable User with a message string.
 */
package com.alrezo.sinoman.api.models

data class UserResponse(
    val user: User,
    val message: String
)
