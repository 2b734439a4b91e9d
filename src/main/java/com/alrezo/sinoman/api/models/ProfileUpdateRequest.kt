/*
 * Every field defaults to null, so a request can set any subset of them, with image given as an
 * Android Uri.
 */
package com.alrezo.sinoman.api.models

import android.net.Uri

data class ProfileUpdateRequest(
    val about: String? = null,
    val image: Uri? = null,
    val name: String? = null,
    val phone: String? = null
)
