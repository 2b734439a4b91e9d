/*
 * Carries a submission summary in which only hasSubmitted, verificationStatus and score are
 * non-nullable, and no property has a JSON key annotation.
 */
package com.alrezo.sinoman.api.models

data class SubmissionData(
    val hasSubmitted: Boolean,
    val idPendaftaran: String?,
    val jenisBantuan: String?,
    val tanggalPendaftaran: String?,
    val status: String?,
    val verificationStatus: Int,
    val score: Int,
    val kabupaten: String?
)
