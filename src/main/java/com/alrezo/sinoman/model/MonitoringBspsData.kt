/*
 * Holds one monitoring record: identity, household, timing, progress, issues, location, optional
 * photo URIs, and the names of two people. From the day and progress numbers it derives a progress
 * label, then maps that label to a coloured circle drawable.
 */
package com.alrezo.sinoman.model

import com.alrezo.sinoman.R

/**
 * createdAt defaults to the time of construction; copy() carries the existing value over unless
 * one is passed.
 */
data class MonitoringBspsData(
    val id: String,
    val namaLengkap: String,
    val nik: String,
    val noBnpa: String,
    val jenisKelamin: String,
    val noKk: String,
    val noTelepon: String,
    val tahap: String,
    val pendapatan: String,
    val pekerjaan: String,
    val waktuPelaksanaan: Int,
    val waktuTerpakai: Int,
    val sisaWaktu: Int,
    val rencana: Int,
    val realisasi: Int,
    val defiasi: Int,
    val permasalahan: String,
    val tindakLanjut: String,
    val latitude: Double,
    val longitude: Double,
    val alamatLokasi: String,
    val kapanewon: String,
    val kelurahan: String,
    val padukuhan: String,
    val fotoRangkaAtapUri: String?,
    val fotoKolongUri: String?,
    val fotoPondasiUri: String?,
    val fotoDindingUri: String?,
    val fotoLantaiUri: String?,
    val fotoAtapUri: String?,
    val fotoAksesAirBersihUri: String?,
    val fotoAksesSanitasiUri: String?,
    val agreementChecked: Boolean,
    val namaTfl1: String,
    val namaTfl2: String,
    val createdAt: Long = System.currentTimeMillis()
) {
    /**
     * Recomputed on every read and, being declared in the body, it takes no part in equals or
     * toString.
     */
    val progresStatus: String get() {
        return when {
            // Checked first, so with realisasi 70 and sisaWaktu 0 the result is "Progres Minus",
            // but with sisaWaktu 5 it is "Progres Perlu Perhatian".
            sisaWaktu <= 0 && realisasi < 90 -> "Progres Minus"
            realisasi >= 90 -> "Progres Aman"
            // Anything below 50, negatives included, falls to else.
            realisasi in 50..89 -> "Progres Perlu Perhatian"
            else -> "Progres Minus"
        }
    }

    /**
     * Matches on the exact label strings above; progresStatus never yields the blue fallback.
     */
    val statusIndicatorDrawable: Int get() {
        return when (progresStatus) {
            "Progres Minus" -> R.drawable.bg_circle_red
            "Progres Perlu Perhatian" -> R.drawable.bg_circle_yellow
            "Progres Aman" -> R.drawable.bg_circle_green
            else -> R.drawable.bg_circle_blue_light
        }
    }
}
