/*
 * Reply wrapper whose JSON key "data" holds a list of RtlhPendaftarItem.
 */
package com.alrezo.sinoman.api.models

import com.google.gson.annotations.SerializedName

data class RtlhPendaftarListResponse(
    @SerializedName("data") val data: List<RtlhPendaftarItem>
)
