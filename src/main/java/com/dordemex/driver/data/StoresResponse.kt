/*
 * Wraps the driver's list of stores; the list itself may be null.
 */
package com.dordemex.driver.data

data class StoresResponse(
    val stores: List<DriverStore>?,
)
