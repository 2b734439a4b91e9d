package com.alrezo.sinoman.model

/**
 * An empty link means the member has no such profile.
 */
data class TeamMember(
    val name: String,
    val role: String,
    val photoRes: Int,
    val linkedInLink: String,
    val githubLink: String,
    val instagramLink: String
)
