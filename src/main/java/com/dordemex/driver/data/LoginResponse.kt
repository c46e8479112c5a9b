/*
 * Login reply read through Gson; every field is nullable, and token_type maps to tokenType.
 */
package com.dordemex.driver.data

import com.google.gson.annotations.SerializedName

data class LoginResponse(
    val token: String?,
    @SerializedName("token_type") val tokenType: String?,
    val message: String?,
    val user: UserDto?
)
