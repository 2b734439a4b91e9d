/*
 * Holds one rusun monitoring record (identity, location, contractor contacts, contract details,
 * schedule and progress figures) and derives progress indicators from it. The id and createdAt
 * default at construction, while every derived value is recomputed on each read. progresStatus
 * picks a label from realisasi, rencana and sisaWaktu, and the three color getters each map that
 * label to a parsed color int, so the labels must stay identical across all four.
 */
package com.alrezo.sinoman.model

import android.graphics.Color
import java.util.UUID

// Data class untuk menyimpan data monitoring rusun
data class MonitoringRusunData(
    val id: String = UUID.randomUUID().toString(),
    val namaRusun: String,
    val jmlLantai: Int,
    val jmlUnit: Int,
    val jmlTower: Int,
    val tipeRusun: String,
    val thnAnggaran: Int,
    val latitude: Double,
    val longitude: Double,
    val locationAddress: String,
    val provinsi: String,
    val kabupaten: String,
    val kapanewon: String,
    val kelurahan: String,
    val krPenyediaJasa: String,
    val krNamaPenyediaJasa: String,
    val krJabatan: String,
    val krEmail: String,
    val krNohp: String,
    val knPenyediaJasa: String,
    val knNamaPenyediaJasa: String,
    val knJabatan: String,
    val knEmail: String,
    val knNohp: String,
    val dkkrPenyediaJasa: String,
    val dkkrNoTglKontrak: String,
    val dkkrWkPelaksanaan: String,
    val dkkrNilaiKontrak: String,
    val dkknPenyediaJasa: String,
    val dkknNoTglKontrak: String,
    val dkknWkPelaksanaan: String,
    val dkknNilaiKontrak: String,
    val waktuPelaksanaan: Int,
    val waktuTerpakai: Int,
    val rencana: Int,
    val realisasi: Int,
    val permasalahan: String,
    val tindakLanjut: String,
    val photoPaths: List<String>,
    val createdAt: Long = System.currentTimeMillis()
) {
    // Hitung sisa waktu
    val sisaWaktu: Int get() = waktuPelaksanaan - waktuTerpakai
    
    // Hitung defiasi
    val defiasi: Int get() = realisasi - rencana
    
    // Tentukan status progres
    val progresStatus: String get() {
        // Branch order decides the label: any record with time left is judged only by realisasi
        // against rencana, so realisasi 100 with sisaWaktu 5 still reads "Progres Aman".
        return when {
            // Example: rencana 60, realisasi 65, waktuPelaksanaan 120, waktuTerpakai 90 gives
            // sisaWaktu 30, so "Progres Aman".
            realisasi >= rencana && sisaWaktu > 0 -> "Progres Aman"
            realisasi < rencana && sisaWaktu > 0 -> "Progres Perlu Perhatian"
            // A sisaWaktu of zero already counts as out of time, so waktuTerpakai 120 of 120 with
            // realisasi 95 gives "Progres Minus".
            sisaWaktu <= 0 && realisasi < 100 -> "Progres Minus"
            // Only reached once sisaWaktu is zero or less, since any positive sisaWaktu was caught
            // above.
            realisasi >= 100 -> "Proyek Selesai"
            else -> "Status Tidak Diketahui"
        }
    }
    
    // Tentukan warna indikator status
    val statusIndicatorColor: Int get() {
        // Keys must match the progresStatus labels exactly. A renamed label falls through to
        // the grey else color.
        return when (progresStatus) {
            "Progres Aman" -> Color.parseColor("#4CAF50")
            "Progres Perlu Perhatian" -> Color.parseColor("#FFC107")
            "Progres Minus" -> Color.parseColor("#F44336")
            "Proyek Selesai" -> Color.parseColor("#4CAF50")
            else -> Color.parseColor("#9E9E9E")
        }
    }
    
    // Tentukan warna background
    val statusBackgroundColor: Int get() {
        // As in the indicator mapping, "Proyek Selesai" returns the same value as "Progres Aman".
        return when (progresStatus) {
            "Progres Aman" -> Color.parseColor("#E8F5E9")
            "Progres Perlu Perhatian" -> Color.parseColor("#FFF8E1")
            "Progres Minus" -> Color.parseColor("#FFEBEE")
            "Proyek Selesai" -> Color.parseColor("#E8F5E9")
            else -> Color.parseColor("#F5F5F5")
        }
    }
    
    // Tentukan warna teks
    val statusTextColor: Int get() {
        // "Proyek Selesai" and "Progres Aman" again share a color, so their text differs only by
        // label.
        return when (progresStatus) {
            "Progres Aman" -> Color.parseColor("#2E7D32")
            "Progres Perlu Perhatian" -> Color.parseColor("#FF8F00")
            "Progres Minus" -> Color.parseColor("#D32F2F")
            "Proyek Selesai" -> Color.parseColor("#2E7D32")
            else -> Color.parseColor("#616161")
        }
    }
}
