/*
 * Carries optional profile fields; Gson serializes the vehicle fields under snake_case names.
 */
package com.dordemex.driver.data

import com.google.gson.annotations.SerializedName

data class ProfileUpdateRequest(
    val name: String? = null,
    val phone: String? = null,
    @SerializedName("vehicle_type") val vehicleType: String? = null,
    @SerializedName("vehicle_plate") val vehiclePlate: String? = null
)
