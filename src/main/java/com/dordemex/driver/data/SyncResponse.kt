/*
 * Carries one sync reply parsed from JSON: driver, stats and store details, config, and five
 * separate order lists, most fields nullable.
 */
package com.dordemex.driver.data

import com.google.gson.annotations.SerializedName

data class SyncResponse(
    val driver: DriverInfo?,
    val stats: DriverStats?,
    val store: StoreInfo?,
    @SerializedName("assign_mode") val assignMode: String? = null,
    val stores: List<DriverStore>? = null,
    val application: ApplicationInfo? = null,
    val platform: Boolean = false,
    val available: List<DriverOrder>? = null,
    val returned: List<DriverOrder>? = null,
    val mine: List<DriverOrder>? = null,
    val incoming: List<DriverOrder>? = null,
    val history: List<DriverOrder>? = null,
    val app: AppConfig? = null,
)
