/*
 * Holds one registration draft: personal data, location, the answers for both RTLH and Rusun, and
 * a total score, in one object whatever the assistance type. The companion stores the whole object
 * as a single Gson string under one key, so load, save and clear always act on one draft. The
 * score helpers only delegate to ScoringUtils.
 */
package com.alrezo.sinoman

import android.content.Context

import com.alrezo.sinoman.utils.ScoringUtils
import com.google.gson.Gson

/**
 * The RTLH or Rusun registration being filled in. It is kept as Gson JSON in its own preferences
 * file until the server accepts it. Answer fields hold the score of the chosen option.
 */
class FormData {
    // Data pribadi
    var name: String = ""
    var nik: String = ""
    var birthplace: String = ""
    var gender: String = ""
    var nokk: String = ""
    var phone: String = ""
    var email: String = ""

    // Lokasi
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    var locationAddress: String = ""
    var locationKabupaten: String = ""
    var locationKapanewon: String = ""
    var locationKelurahan: String = ""
    var locationPadukuhan: String = ""

    // Pertanyaan RTLH
    var rtlhDomicileStatus: Int = 0
    var rtlhDependentsCount: Int = 0
    var rtlhEmploymentStatus: Int = 0
    var rtlhMonthlyIncome: Int = 0
    var rtlhMonthlyExpenses: Int = 0
    var rtlhVehicleOwnership: Int = 0
    var rtlhHousingOwnershipStatus: Int = 0
    var rtlhOwnershipProof: Int = 0
    var rtlhOwnershipProofType: Int = 0
    var rtlhHouseSize: Int = 0
    var rtlhFloorType: Int = 0
    var rtlhRoofType: Int = 0
    var rtlhWallType: Int = 0
    var rtlhVentilation: Int = 0
    var rtlhDrinkingWaterSource: Int = 0
    var rtlhLightingSource: Int = 0
    var rtlhCookingFuel: Int = 0
    var rtlhToiletFacility: Int = 0
    var rtlhPenyakitKronis: Int = 0
    var rtlhPendidikan: Int = 0
    var rtlhBPJS: Int = 0
    var rtlhBantuanPemerintah: Int = 0

    // Pertanyaan Rusun
    var rusunDomicileStatus: Int = 0
    var rusunHeadOfFamilyStatus: Int = 0
    var rusunEmploymentStatus: Int = 0
    var rusunFamilyMembersCount: Int = 0
    var rusunVulnerableMembers: Int = 0
    var rusunVulnerableMembersBitmask: Int = 0
    var rusunMonthlyIncome: Int = 0
    var rusunMonthlyExpenses: Int = 0
    var rusunVehicleOwnership: Int = 0
    var rusunJarakTempatKerja: Int = 0
    var rusunPendidikan: Int = 0
    var rusunBPJS: Int = 0
    var rusunBantuanPemerintah: Int = 0

    /**
     * Kept as the caller sets it; nothing in this class recomputes it from the answers.
     */
    var totalScore: Int = 0

    companion object {
        private const val PREF_NAME = "form_data_prefs"
        private const val KEY_FORM_DATA = "form_data"

        /**
         * Gives an empty FormData when nothing is saved.
         */
        fun load(context: Context): FormData {
            // Reads the single stored JSON string; a missing key gives null.
            val json = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(KEY_FORM_DATA, null)
            // Gson uses the no-argument constructor, so fields absent from the stored JSON keep
            // the defaults declared above.
            return if (json != null) Gson().fromJson(json, FormData::class.java) else FormData()
        }

        fun save(context: Context, data: FormData) {
            // apply updates the in-memory preferences at once and writes to disk later, so a load
            // straight after a save in the same process sees the new draft.
            context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_FORM_DATA, Gson().toJson(data)).apply()
        }

        fun clear(context: Context) {
            // Removes only the draft key; other preference files such as user_prefs are untouched.
            context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().remove(KEY_FORM_DATA).apply()
        }

        fun calculateRTLHScore(data: FormData): Int = ScoringUtils.calculateRTLHScore(data)

        fun calculateRusunScore(data: FormData): Int = ScoringUtils.calculateRusunScore(data)
    }
}
