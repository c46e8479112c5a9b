package com.dordemex.driver.data

/**
 * Vínculo do entregador com uma loja; status "pending", "approved" ou "declined".
 */
data class DriverStore(
    val id: Long,
    val name: String?,
    val status: String?
)
