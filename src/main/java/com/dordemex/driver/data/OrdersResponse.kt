/*
 * Holds nullable lists of driver orders, with returned defaulting to null.
 */
package com.dordemex.driver.data

data class OrdersResponse(
    val orders: List<DriverOrder>?,
    val returned: List<DriverOrder>? = null
)
