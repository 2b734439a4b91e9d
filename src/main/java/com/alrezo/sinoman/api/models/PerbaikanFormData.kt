/*
 * Gson maps id, tahun_perbaikan and status into this record; tahunPerbaikan is kept as a String,
 * not a number.
 */
package com.alrezo.sinoman.api.models

import com.google.gson.annotations.SerializedName

data class PerbaikanFormData(
    @SerializedName("id")
    val id: Int,

    @SerializedName("tahun_perbaikan")
    val tahunPerbaikan: String,

    @SerializedName("status")
    val status: String
)
