package com.alrezo.sinoman.model

import androidx.annotation.DrawableRes

/**
 * An empty link means the member has no such profile.
 */
data class TeamMember(
    val name: String,
    val role: String,
    @DrawableRes val photoRes: Int,
    val linkedInLink: String,
    val githubLink: String,
    val instagramLink: String
)
