/*
 * Holds the nullable proof URL, which Gson reads from the proof_url key.
 */
package com.dordemex.driver.data

import com.google.gson.annotations.SerializedName

data class ProofResponse(
    @SerializedName("proof_url") val proofUrl: String?
)
