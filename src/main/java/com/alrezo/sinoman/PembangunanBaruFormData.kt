/*
 * Holds one new-construction form entry and derives funding-source labels and a completeness check
 * from its fields.
 */
package com.alrezo.sinoman

import android.net.Uri

data class PembangunanBaruFormData(
    // Informasi Lokasi
    val namaKabKota: String,
    val kecamatan: String,
    val kelurahanDesa: String,

    // Detail Pembangunan
    val jumlahPembangunan: Int,
    val estimasiHarga: Long,

    // Sumber Dana (salah satu wajib diisi)
    val pengembangan: String?,
    val nonPengembangan: String?,

    // Spesifikasi Bangunan
    val luasTanah: Double,
    val luasBangunan: Double,

    // Foto
    val contohFotoUri: Uri?,

    // Keterangan
    val keterangan: String?         // Opsional
) {
    // Helper properties untuk sumber dana
    val sumberDanaType: String
        get() = when {
            // pengembangan is checked first, so it wins when both funding fields are set; an empty
            // string still counts because only null is tested.
            pengembangan != null -> "Pengembangan/Perumahan"
            nonPengembangan != null -> "Non Pengembang/Non Perumahan"
            else -> "Tidak Diketahui"
        }

    /**
     * Uses the same precedence as sumberDanaType, so the label and detail always come from the
     * same field.
     */
    val sumberDanaDetail: String
        get() = pengembangan ?: nonPengembangan ?: "Tidak Diketahui"

    // Validasi lengkap
    fun isValid(): Boolean {
        // Every check must pass: text fields must not be blank, numbers must be above zero, at
        // least one funding field must be non-null, and a photo is required; keterangan is not
        // checked.
        return namaKabKota.isNotBlank() &&
                kecamatan.isNotBlank() &&
                kelurahanDesa.isNotBlank() &&
                jumlahPembangunan > 0 &&
                estimasiHarga > 0 &&
                (pengembangan != null || nonPengembangan != null) && // Minimal 1 harus ada
                luasTanah > 0 &&
                luasBangunan > 0 &&
                contohFotoUri != null
    }
}
