/*
 * Holds one submission's summary fields; only kabupaten may be null.
 */
package com.alrezo.sinoman.api.models

data class SubmissionListItem(
    val idPendaftaran: String,
    val jenisBantuan: String,
    val tanggalPendaftaran: String,
    val status: String,
    val score: Int,
    val kabupaten: String?
)
