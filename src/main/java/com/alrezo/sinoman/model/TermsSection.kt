/*
 * Holds one heading with its body text as a single value.
 */
package com.alrezo.sinoman.model

data class TermsSection(
    val heading: String,
    val body: String
)
