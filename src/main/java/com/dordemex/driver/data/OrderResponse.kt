/*
 * Wrapper whose only field is a nullable DriverOrder.
 */
package com.dordemex.driver.data

data class OrderResponse(
    val order: DriverOrder?
)
