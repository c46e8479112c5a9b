/*
 * Delivery code plus a payment flag, serialized by Gson as payment_received.
 */
package com.dordemex.driver.data

import com.google.gson.annotations.SerializedName

data class DeliverRequest(
    @SerializedName("payment_received") val paymentReceived: Boolean,
    val code: String
)
