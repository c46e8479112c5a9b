/*
 * Groups driver, stats, store, stores and application data; assign_mode maps to assignMode, and
 * only platform is non-null.
 */
package com.dordemex.driver.data

import com.google.gson.annotations.SerializedName

data class MeResponse(
    val driver: DriverInfo?,
    val stats: DriverStats?,
    val store: StoreInfo?,
    @SerializedName("assign_mode") val assignMode: String? = null,
    val stores: List<DriverStore>? = null,
    val application: ApplicationInfo? = null,
    val platform: Boolean = false
)
