package com.alrezo.sinoman.api.models

// Response for getting submissions
data class GetSubmissionsResponse(
    val success: Boolean,
    val message: String,
    val data: List<SubmissionListItem>
)
