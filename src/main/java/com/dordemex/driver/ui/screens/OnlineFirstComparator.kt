package com.dordemex.driver.ui.screens

import com.dordemex.driver.data.DriverInfo

/** Entregadores online antes dos offline (true > false). */
private class OnlineFirstComparator : Comparator<DriverInfo> {
    /**
     * Arguments are swapped because compareValues puts false first, so online drivers sort first.
     */
    override fun compare(a: DriverInfo, b: DriverInfo) =
        compareValues(b.isOnline, a.isOnline)
}
