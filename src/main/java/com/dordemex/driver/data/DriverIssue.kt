/*
 * Holds one issue record as nullable strings; note, by and at default to null.
 */
package com.dordemex.driver.data

data class DriverIssue(
    val type: String?,
    val label: String?,
    val note: String? = null,
    val by: String? = null,
    val at: String? = null
)
