/*
 * Holds one request body that Gson serializes to JSON, writing each property under the snake_case
 * key given in its SerializedName annotation rather than under its Kotlin name.
 */
package com.alrezo.sinoman.api.models

import com.google.gson.annotations.SerializedName

/**
 * Only pengembangan, nonPengembangan and keterangan may be null; estimasiHarga is a Long, and both
 * areas are Doubles.
 */
data class PembangunanBaruRequest(
    @SerializedName("nama_kab_kota")
    val namaKabKota: String,

    @SerializedName("kecamatan")
    val kecamatan: String,

    @SerializedName("kelurahan_desa")
    val kelurahanDesa: String,

    @SerializedName("jumlah_pembangunan")
    val jumlahPembangunan: Int,

    @SerializedName("estimasi_harga")
    val estimasiHarga: Long,

    @SerializedName("pengembangan")
    val pengembangan: String?,

    @SerializedName("non_pengembangan")
    val nonPengembangan: String?,

    @SerializedName("luas_tanah")
    val luasTanah: Double,

    @SerializedName("luas_bangunan")
    val luasBangunan: Double,

    @SerializedName("keterangan")
    val keterangan: String?
)
