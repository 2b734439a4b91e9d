/*
 * Pairs a success flag and message with a nullable SubmissionData payload.
 */
package com.alrezo.sinoman.api.models

data class SubmissionStatusResponse(
    val success: Boolean,
    val message: String,
    val data: SubmissionData?
)
