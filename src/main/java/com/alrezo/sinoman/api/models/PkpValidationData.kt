/*
 * Holds one validation result per nik; nama, keterangan and validated_at may be null, and
 * validated_at is mapped through SerializedName.
 */
package com.alrezo.sinoman.api.models

import com.google.gson.annotations.SerializedName

data class PkpValidationData(
    val nik: String,
    val nama: String?,
    val status: String,
    val keterangan: String?,
    @SerializedName("validated_at")
    val validated_at: String?
)
