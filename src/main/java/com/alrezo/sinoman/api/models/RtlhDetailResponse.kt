/*
 * Reply wrapper whose JSON key "data" holds one RtlhDetailData.
 */
package com.alrezo.sinoman.api.models

import com.google.gson.annotations.SerializedName

data class RtlhDetailResponse(
    @SerializedName("data") val data: RtlhDetailData
)
