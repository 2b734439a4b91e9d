/*
 * Wraps one non-null nik, which is the only field of this request.
 */
package com.alrezo.sinoman.api.models

data class PkpValidationRequest(
    val nik: String
)
