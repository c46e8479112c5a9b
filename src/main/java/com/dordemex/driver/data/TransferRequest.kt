/*
 * Pairs a target driver id, serialized as "to_driver_id", with an optional reason.
 */
package com.dordemex.driver.data

import com.google.gson.annotations.SerializedName

data class TransferRequest(
    @SerializedName("to_driver_id") val toDriverId: Long? = null,
    val reason: String? = null,
)
