/*
 * Adds up a form's per-question integer scores into a total for two separate assessments, one per
 * function. Each function reads only the fields with its own prefix and keeps no state. The total
 * is plain Int addition with no weighting or clamping, so a negative field lowers it and an
 * overflowing sum wraps silently.
 */
package com.alrezo.sinoman.utils

import com.alrezo.sinoman.FormData

object ScoringUtils {

    /**
     * Sums 22 fields, and every field counts equally. For example, if each field holds 1, the
     * result is 22.
     */
    fun calculateRTLHScore(formData: FormData): Int {
        var score = 0
        score += formData.rtlhDomicileStatus
        score += formData.rtlhDependentsCount
        score += formData.rtlhEmploymentStatus
        score += formData.rtlhMonthlyIncome
        score += formData.rtlhMonthlyExpenses
        score += formData.rtlhVehicleOwnership
        score += formData.rtlhHousingOwnershipStatus
        score += formData.rtlhOwnershipProof
        score += formData.rtlhOwnershipProofType
        score += formData.rtlhHouseSize
        score += formData.rtlhFloorType
        score += formData.rtlhRoofType
        score += formData.rtlhWallType
        score += formData.rtlhVentilation
        score += formData.rtlhDrinkingWaterSource
        score += formData.rtlhLightingSource
        score += formData.rtlhCookingFuel
        score += formData.rtlhToiletFacility
        score += formData.rtlhPenyakitKronis
        score += formData.rtlhPendidikan
        score += formData.rtlhBPJS
        score += formData.rtlhBantuanPemerintah
        return score
    }

    /**
     * Sums 12 fields, which is fewer than the other assessment. So totals from the two functions
     * are not on the same scale. If each field holds 1, the result is 12.
     */
    fun calculateRusunScore(formData: FormData): Int {
        var score = 0
        score += formData.rusunDomicileStatus
        score += formData.rusunHeadOfFamilyStatus
        score += formData.rusunEmploymentStatus
        score += formData.rusunFamilyMembersCount
        score += formData.rusunVulnerableMembers
        score += formData.rusunMonthlyIncome
        score += formData.rusunMonthlyExpenses
        score += formData.rusunVehicleOwnership
        score += formData.rusunJarakTempatKerja
        score += formData.rusunPendidikan
        score += formData.rusunBPJS
        score += formData.rusunBantuanPemerintah
        return score
    }
}
