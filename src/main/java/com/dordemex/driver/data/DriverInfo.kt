/*
 * Driver profile whose snake_case JSON keys map to camelCase fields through SerializedName; id is
 * the only field that is neither nullable nor given a default.
 */
package com.dordemex.driver.data

import com.google.gson.annotations.SerializedName

data class DriverInfo(
    val id: Long,
    val name: String?,
    val phone: String?,
    val email: String? = null,
    val tenant: String?,
    @SerializedName("is_online") val isOnline: Boolean = false,
    @SerializedName("active_deliveries") val activeDeliveries: Int = 0,
    @SerializedName("vehicle_type") val vehicleType: String? = null,
    @SerializedName("vehicle_plate") val vehiclePlate: String? = null,
    @SerializedName("rating_avg") val ratingAvg: Double? = null,
    @SerializedName("rating_count") val ratingCount: Int = 0
)
