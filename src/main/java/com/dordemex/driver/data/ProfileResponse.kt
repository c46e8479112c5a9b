/*
 * Wraps the driver info returned for a profile, which may be null.
 */
package com.dordemex.driver.data

data class ProfileResponse(
    val driver: DriverInfo?
)
