/*
 * Holds a registration result: token, application info and message, each nullable.
 */
package com.dordemex.driver.data

data class RegisterResponse(
    val token: String?,
    val application: ApplicationInfo?,
    val message: String?
)
