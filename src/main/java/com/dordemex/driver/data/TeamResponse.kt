/*
 * Wraps a reply holding a nullable list of drivers.
 */
package com.dordemex.driver.data

data class TeamResponse(
    val drivers: List<DriverInfo>?,
)
