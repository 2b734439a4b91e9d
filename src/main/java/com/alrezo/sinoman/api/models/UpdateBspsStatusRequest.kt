/*
 * Wraps a single status string, the class's only field.
 */
package com.alrezo.sinoman.api.models

data class UpdateBspsStatusRequest(
    val status: String
)
