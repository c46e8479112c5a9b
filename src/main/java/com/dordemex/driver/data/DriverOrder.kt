/*
 * Holds one delivery order as a driver sees it. The order is built from JSON whose snake_case keys
 * the SerializedName annotations map onto camelCase properties, so renaming a property keeps its
 * JSON key. Amounts such as subtotal, fees, total, cash and change are Doubles, while scheduled,
 * created and delivered times stay as raw strings.
 */
package com.dordemex.driver.data

import com.google.gson.annotations.SerializedName

/**
 * Parameters without a default, such as number, status or notes, must be passed when built in
 * Kotlin, even when null. Equality compares every property, including both lists. For example,
 * copy(status = "delivered") changes only status and keeps the rest.
 */
data class DriverOrder(
    val id: Long,
    val number: String?,
    @SerializedName("tenant_id") val tenantId: Long = 0,
    @SerializedName("store_name") val storeName: String? = null,
    @SerializedName("store_address") val storeAddress: String? = null,
    @SerializedName("store_phone") val storePhone: String? = null,
    val status: String?,
    @SerializedName("delivery_type") val deliveryType: String?,
    @SerializedName("customer_id") val customerId: Long?,
    @SerializedName("storefront_customer_id") val storefrontCustomerId: Long?,
    @SerializedName("customer_name") val customerName: String?,
    @SerializedName("customer_phone") val customerPhone: String?,
    @SerializedName("customer_address") val customerAddress: String?,
    val subtotal: Double = 0.0,
    @SerializedName("delivery_fee") val deliveryFee: Double = 0.0,
    @SerializedName("driver_fee") val driverFee: Double = 0.0,
    val total: Double = 0.0,
    @SerializedName("payment_method") val paymentMethod: String?,
    @SerializedName("payment_status") val paymentStatus: String?,
    @SerializedName("cash_received") val cashReceived: Double?,
    @SerializedName("change_amount") val changeAmount: Double?,
    @SerializedName("items_count") val itemsCount: Int = 0,
    val notes: String?,
    @SerializedName("scheduled_for") val scheduledFor: String?,
    @SerializedName("created_at") val createdAt: String?,
    @SerializedName("delivered_at") val deliveredAt: String?,
    @SerializedName("delivery_code_hash") val deliveryCodeHash: String? = null,
    @SerializedName("is_network") val isNetwork: Boolean = false,
    @SerializedName("transfer_from") val transferFrom: String? = null,
    @SerializedName("driver_history") val driverHistory: List<TransferEntry> = emptyList(),
    @SerializedName("proof_url") val proofUrl: String? = null,
    @SerializedName("signature_url") val signatureUrl: String? = null,
    @SerializedName("delivered_via") val deliveredVia: String? = null,
    val issue: DriverIssue? = null,
    val items: List<OrderItemDto>? = null,
)
