/*
 * Name, address and phone of a store; each may be null.
 */
package com.dordemex.driver.data

data class StoreInfo(
    val name: String?,
    val address: String?,
    val phone: String?,
)
