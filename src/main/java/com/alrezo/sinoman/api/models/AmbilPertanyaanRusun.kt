/*
 * Holds integer-coded fields plus a totalScore, which Gson maps to and from JSON using the key
 * named in each @SerializedName annotation.
 */
package com.alrezo.sinoman.api.models

import com.google.gson.annotations.SerializedName

/**
 * Every property is a nullable Int, so a key that is missing or null in the JSON leaves its
 * property null. Callers must check each value, including totalScore, which this class only
 * carries and never computes.
 */
data class AmbilPertanyaanRusun(
    @SerializedName("domicileStatus") val domicileStatus: Int?,
    @SerializedName("headOfFamilyStatus") val headOfFamilyStatus: Int?,
    @SerializedName("employmentStatus") val employmentStatus: Int?,
    @SerializedName("familyMembersCount") val familyMembersCount: Int?,
    @SerializedName("vulnerableMembers") val vulnerableMembers: Int?,
    @SerializedName("vulnerableMembersBitmask") val vulnerableMembersBitmask: Int?,
    @SerializedName("monthlyIncome") val monthlyIncome: Int?,
    @SerializedName("monthlyExpenses") val monthlyExpenses: Int?,
    @SerializedName("vehicleOwnership") val vehicleOwnership: Int?,
    @SerializedName("jarakTempatKerja") val jarakTempatKerja: Int?,
    @SerializedName("pendidikan") val pendidikan: Int?,
    @SerializedName("bpjs") val bpjs: Int?,
    @SerializedName("bantuanPemerintah") val bantuanPemerintah: Int?,
    @SerializedName("totalScore") val totalScore: Int?
)
