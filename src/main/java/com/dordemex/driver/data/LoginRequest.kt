/*
 * Login credentials for Gson; authType is serialized as auth_type, defaulting to sanctum.
 */
package com.dordemex.driver.data

import com.google.gson.annotations.SerializedName

data class LoginRequest(
    val email: String,
    val password: String,
    @SerializedName("auth_type") val authType: String = "sanctum"
)
