/*
 * Wraps a validation outcome in which data, cached, manual_check_url, retry_after and errors are
 * all nullable, so callers must check each one.
 */
package com.alrezo.sinoman.api.models

data class PkpValidationResponse(
    val success: Boolean,
    val data: PkpValidationData?,
    val cached: Boolean?,
    val message: String,
    val manual_check_url: String?,
    val retry_after: Int?,
    val errors: Map<String, List<String>>?
)
