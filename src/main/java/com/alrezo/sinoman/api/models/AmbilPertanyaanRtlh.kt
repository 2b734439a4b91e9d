package com.alrezo.sinoman.api.models

import com.google.gson.annotations.SerializedName

// Model untuk jawaban pertanyaan
data class AmbilPertanyaanRtlh(
    @SerializedName("domicileStatus")
    val domicileStatus: Int?,

    @SerializedName("dependentsCount")
    val dependentsCount: Int?,

    @SerializedName("employmentStatus")
    val employmentStatus: Int?,

    @SerializedName("monthlyIncome")
    val monthlyIncome: Int?,

    @SerializedName("monthlyExpenses")
    val monthlyExpenses: Int?,

    @SerializedName("vehicleOwnership")
    val vehicleOwnership: Int?,

    @SerializedName("housingOwnershipStatus")
    val housingOwnershipStatus: Int?,

    @SerializedName("ownershipProof")
    val ownershipProof: Int?,

    @SerializedName("ownershipProofType")
    val ownershipProofType: Int?,

    @SerializedName("houseSize")
    val houseSize: Int?,

    @SerializedName("floorType")
    val floorType: Int?,

    @SerializedName("roofType")
    val roofType: Int?,

    @SerializedName("wallType")
    val wallType: Int?,

    @SerializedName("ventilation")
    val ventilation: Int?,

    @SerializedName("drinkingWaterSource")
    val drinkingWaterSource: Int?,

    @SerializedName("lightingSource")
    val lightingSource: Int?,

    @SerializedName("cookingFuel")
    val cookingFuel: Int?,

    @SerializedName("toiletFacility")
    val toiletFacility: Int?,

    @SerializedName("penyakitKronis")
    val penyakitKronis: Int?,

    @SerializedName("pendidikan")
    val pendidikan: Int?,

    @SerializedName("bpjs")
    val bpjs: Int?,

    @SerializedName("bantuanPemerintah")
    val bantuanPemerintah: Int?,

    @SerializedName("totalScore")
    val totalScore: Int?
)
