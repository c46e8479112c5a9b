/*
 * Holds a nullable order together with a nullable text message.
 */
package com.dordemex.driver.data

data class TransferResponse(
    val order: DriverOrder?,
    val message: String?,
)
