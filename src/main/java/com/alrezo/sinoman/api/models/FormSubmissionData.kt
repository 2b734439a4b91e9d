/*
 * Holds one record that Gson maps from snake_case JSON keys; all four fields are non-null Strings,
 * and tanggalPendaftaran stays as text without parsing.
 */
package com.alrezo.sinoman.api.models

import com.google.gson.annotations.SerializedName

data class FormSubmissionData(
    @SerializedName("id_pendaftaran")
    val idPendaftaran: String,
    
    @SerializedName("jenis_bantuan")
    val jenisBantuan: String,
    
    @SerializedName("tanggal_pendaftaran")
    val tanggalPendaftaran: String,
    
    @SerializedName("status")
    val status: String
)
