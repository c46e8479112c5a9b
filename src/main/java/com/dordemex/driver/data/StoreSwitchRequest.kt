/*
 * Request body that picks a store by its tenant_id field.
 */
package com.dordemex.driver.data

import com.google.gson.annotations.SerializedName

/**
 * Gson writes tenantId under the JSON name "tenant_id".
 */
data class StoreSwitchRequest(
    @SerializedName("tenant_id") val tenantId: Long,
)
