/*
 * Holds one submitted form as an immutable data class, grouping identity, location (coordinates
 * plus administrative areas), repair details and house data, with Long costs and Double areas.
 */
package com.alrezo.sinoman

/**
 * Equality, hashCode, toString and copy come from the data class, so two instances with all fields
 * equal compare equal.
 */
data class PerbaikanFormData(
    // Identitas
    val namaLengkap: String,
    val nomorKk: String,
    val tempatTanggalLahir: String,
    val jenisKelamin: String,
    val nomorTelepon: String,

    // Lokasi
    val latitude: Double,
    val longitude: Double,
    val alamatLokasi: String,
    val kabupaten: String,
    val kecamatan: String,
    val kelurahan: String,
    val padukuhan: String,

    // Perbaikan
    val tahunPerbaikan: String,
    val bagianDiperbaiki: String,
    val biayaPerbaikan: Long,
    val sumberDana: String,
    val biayaPembangunan: Long,

    // Data Rumah
    val luasTanah: Double,
    val luasBangunan: Double,
    val jenisAtap: String,
    val jenisDinding: String,
    val jenisLantai: String

)
