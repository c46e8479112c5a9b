/*
 * Order line item; unit_price maps to unitPrice, and the numeric fields are Doubles defaulting to
 * 0.0.
 */
package com.dordemex.driver.data

import com.google.gson.annotations.SerializedName

data class OrderItemDto(
    val description: String?,
    val quantity: Double = 0.0,
    @SerializedName("unit_price") val unitPrice: Double = 0.0,
    val total: Double = 0.0
)
