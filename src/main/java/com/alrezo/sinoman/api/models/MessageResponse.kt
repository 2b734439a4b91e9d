package com.alrezo.sinoman.api.models

/**
 * Plain reply of the auth, status and delete calls; callers read only the message.
 */
data class MessageResponse(
    val message: String
)
