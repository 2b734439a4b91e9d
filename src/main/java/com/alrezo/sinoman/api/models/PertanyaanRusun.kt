/*
 * Carries a second, shorter answer set in the same Gson shape, sharing several JSON keys such as
 * domicile_status, pendidikan and total_score with the other model.
 */
package com.alrezo.sinoman.api.models

import com.google.gson.annotations.SerializedName

/**
 * The 14 Int vals compare and copy as a data class. vulnerable_members_bitmask is kept as one raw
 * Int, so any bit flags in it are left for the caller to unpack.
 */
data class PertanyaanRusun(
    @SerializedName("domicile_status")
    val domicileStatus: Int,
    
    @SerializedName("head_of_family_status")
    val headOfFamilyStatus: Int,
    
    @SerializedName("employment_status")
    val employmentStatus: Int,
    
    @SerializedName("family_members_count")
    val familyMembersCount: Int,
    
    @SerializedName("vulnerable_members")
    val vulnerableMembers: Int,
    
    @SerializedName("vulnerable_members_bitmask")
    val vulnerableMembersBitmask: Int,
    
    @SerializedName("monthly_income")
    val monthlyIncome: Int,
    
    @SerializedName("monthly_expenses")
    val monthlyExpenses: Int,
    
    @SerializedName("vehicle_ownership")
    val vehicleOwnership: Int,
    
    @SerializedName("jarak_tempat_kerja")
    val jarakTempatKerja: Int,
    
    @SerializedName("pendidikan")
    val pendidikan: Int,
    
    @SerializedName("bpjs")
    val bpjs: Int,
    
    @SerializedName("bantuan_pemerintah")
    val bantuanPemerintah: Int,
    
    @SerializedName("total_score")
    val totalScore: Int
)
