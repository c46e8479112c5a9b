/*
 * Server reply to a store action: a message plus an optional store list.
 */
package com.dordemex.driver.data

data class StoreActionResponse(
    val message: String?,
    val stores: List<DriverStore>? = null,
)
