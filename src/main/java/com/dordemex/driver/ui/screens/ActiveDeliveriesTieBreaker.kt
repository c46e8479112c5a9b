/*
 * Wraps a driver comparator so that ties are broken by activeDeliveries, smallest count first.
 */
package com.dordemex.driver.ui.screens

import com.dordemex.driver.data.DriverInfo

/** Empate: menos entregas ativas primeiro. */
private class ActiveDeliveriesTieBreaker(
    private val base: Comparator<DriverInfo>
) : Comparator<DriverInfo> {
    override fun compare(a: DriverInfo, b: DriverInfo): Int {
        val c = base.compare(a, b)
        // The active-delivery count decides only when base returns 0.
        return if (c != 0) c else compareValues(a.activeDeliveries, b.activeDeliveries)
    }
}
