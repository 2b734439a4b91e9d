/*
 * Holds one questionnaire answer set as a JSON object mapped by Gson. Each snake_case key binds to
 * a camelCase Int property through its SerializedName annotation, so the JSON field names stay
 * fixed even if the Kotlin properties are renamed.
 */
package com.alrezo.sinoman.api.models

import com.google.gson.annotations.SerializedName

/**
 * All 23 properties are non-null vals, and the data class derives equals, hashCode, copy and
 * toString from every one of them, so values change only through copy. totalScore arrives as its
 * own key and is not computed here from the other fields.
 */
data class PertanyaanRTLH(
    @SerializedName("domicile_status")
    val domicileStatus: Int,

    @SerializedName("dependents_count")
    val dependentsCount: Int,

    @SerializedName("employment_status")
    val employmentStatus: Int,

    @SerializedName("monthly_income")
    val monthlyIncome: Int,

    @SerializedName("monthly_expenses")
    val monthlyExpenses: Int,

    @SerializedName("vehicle_ownership")
    val vehicleOwnership: Int,

    @SerializedName("housing_ownership_status")
    val housingOwnershipStatus: Int,

    @SerializedName("ownership_proof")
    val ownershipProof: Int,

    @SerializedName("ownership_proof_type")
    val ownershipProofType: Int,

    @SerializedName("house_size")
    val houseSize: Int,

    @SerializedName("floor_type")
    val floorType: Int,

    @SerializedName("roof_type")
    val roofType: Int,

    @SerializedName("wall_type")
    val wallType: Int,

    @SerializedName("ventilation")
    val ventilation: Int,

    @SerializedName("drinking_water_source")
    val drinkingWaterSource: Int,

    @SerializedName("lighting_source")
    val lightingSource: Int,

    @SerializedName("cooking_fuel")
    val cookingFuel: Int,

    @SerializedName("toilet_facility")
    val toiletFacility: Int,

    @SerializedName("penyakit_kronis")
    val penyakitKronis: Int,

    @SerializedName("pendidikan")
    val pendidikan: Int,

    @SerializedName("bpjs")
    val bpjs: Int,

    @SerializedName("bantuan_pemerintah")
    val bantuanPemerintah: Int,

    @SerializedName("total_score")
    val totalScore: Int
)
