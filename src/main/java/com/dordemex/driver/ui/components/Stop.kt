package com.dordemex.driver.ui.components

import com.dordemex.driver.data.DriverOrder

/** Uma parada: um ou mais pedidos. */
class Stop(
    val key: String,
    val orders: List<DriverOrder>,
) {
    /** Pedido principal: o que está em entrega ("delivering"), senão o primeiro da lista. */
    val representative: DriverOrder
        get() = orders.firstOrNull { it.status == "delivering" } ?: orders.first()
    val isMulti get() = orders.size > 1
    /**
     * True if any order, not only the representative one, is being delivered.
     */
    val onRouteNow get() = orders.any { it.status == "delivering" }
    /**
     * Sum of the driver fee over every order in the stop.
     */
    val totalFee get() = orders.sumOf { it.driverFee }
    /** Data de criação do pedido mais antigo da parada. */
    val oldestAt get() = orders.mapNotNull { it.createdAt }.minOrNull()
}
