/*
 * Request model holding only an email address.
 */
package com.alrezo.sinoman.api.models

data class ResendVerificationRequest(
    val email: String
)
