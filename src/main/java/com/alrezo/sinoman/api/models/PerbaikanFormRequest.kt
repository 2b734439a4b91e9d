package com.alrezo.sinoman.api.models

import com.google.gson.annotations.SerializedName

/**
 * Data request untuk mengirim form perbaikan
 */
data class PerbaikanFormRequest(
    @SerializedName("nama_lengkap")
    val namaLengkap: String,
    
    @SerializedName("nomor_kk")
    val nomorKk: String,
    
    @SerializedName("tempat_tanggal_lahir")
    val tempatTanggalLahir: String,
    
    @SerializedName("jenis_kelamin")
    val jenisKelamin: String,
    
    @SerializedName("nomor_telepon")
    val nomorTelepon: String,
    
    // Data Lokasi
    @SerializedName("latitude")
    val latitude: Double,
    
    @SerializedName("longitude")
    val longitude: Double,
    
    @SerializedName("alamat_lokasi")
    val alamatLokasi: String,
    
    @SerializedName("kabupaten")
    val kabupaten: String,
    
    @SerializedName("kecamatan")
    val kecamatan: String,
    
    @SerializedName("kelurahan")
    val kelurahan: String,
    
    @SerializedName("padukuhan")
    val padukuhan: String,
    
    // Data Perbaikan
    @SerializedName("tahun_perbaikan")
    val tahunPerbaikan: String,
    
    @SerializedName("bagian_diperbaiki")
    val bagianDiperbaiki: String,
    
    @SerializedName("biaya_perbaikan")
    val biayaPerbaikan: Long,
    
    @SerializedName("sumber_dana")
    val sumberDana: String,
    
    @SerializedName("biaya_pembangunan")
    val biayaPembangunan: Long?, // Nullable
    
    // Kualifikasi
    @SerializedName("luas_tanah")
    val luasTanah: Double,
    
    @SerializedName("luas_bangunan")
    val luasBangunan: Double,
    
    @SerializedName("jenis_atap")
    val jenisAtap: String,
    
    @SerializedName("jenis_dinding")
    val jenisDinding: String,
    
    @SerializedName("jenis_lantai")
    val jenisLantai: String
)
