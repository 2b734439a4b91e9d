package com.alrezo.sinoman.api.models

import com.google.gson.annotations.SerializedName

/**
 * Same JSON keys as RusunDetailData, with the RTLH answers and the uploaded photos.
 */
data class RtlhDetailData(
    @SerializedName("dataPribadi") val dataPribadi: DetailDataPribadi,
    @SerializedName("lokasi") val lokasi: DetailLokasi?,
    @SerializedName("pertanyaanRtlh") val pertanyaanRtlh: AmbilPertanyaanRtlh?,
    @SerializedName("validasiPkp") val validasiPkp: DetailValidasiPkp?,
    @SerializedName("photos") val photos: List<RtlhPhoto>?
)
