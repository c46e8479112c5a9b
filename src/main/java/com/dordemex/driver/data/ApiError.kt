/*
 * Holds a nullable message, the only field of this error payload.
 */
package com.dordemex.driver.data

data class ApiError(
    val message: String?
)
