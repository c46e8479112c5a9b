/*
 * Holds a user id, name and email, each nullable; the id is a string.
 */
package com.dordemex.driver.data

data class UserDto(
    val id: String?,
    val name: String?,
    val email: String?,
)
