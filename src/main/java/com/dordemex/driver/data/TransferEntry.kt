/*
 * Describes one transfer record; every field is nullable, defaults to null, and snake_case keys
 * map through annotations.
 */
package com.dordemex.driver.data

import com.google.gson.annotations.SerializedName

data class TransferEntry(
    val at: String? = null,
    @SerializedName("from_name") val fromName: String? = null,
    @SerializedName("to_name") val toName: String? = null,
    val reason: String? = null,
)
