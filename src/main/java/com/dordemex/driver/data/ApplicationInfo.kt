package com.dordemex.driver.data

import com.google.gson.annotations.SerializedName

/**
 * Candidatura do entregador resumida.
 */
data class ApplicationInfo(
    val status: String? = null,
    @SerializedName("review_note") val reviewNote: String? = null,
    val cpf: String? = null,
    @SerializedName("cnh_number") val cnhNumber: String? = null,
    @SerializedName("vehicle_type") val vehicleType: String? = null,
    @SerializedName("vehicle_plate") val vehiclePlate: String? = null
)
