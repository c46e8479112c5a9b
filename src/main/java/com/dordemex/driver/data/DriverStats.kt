package com.dordemex.driver.data

import com.google.gson.annotations.SerializedName

/**
 * Resumo do dia e saldos com a loja. Todo campo tem default, então `DriverStats()` é o vazio.
 */
data class DriverStats(
    @SerializedName("delivered_today") val deliveredToday: Int = 0,
    @SerializedName("fees_today") val feesToday: Double = 0.0,
    @SerializedName("cash_today") val cashToday: Double = 0.0,
    @SerializedName("owe_driver") val oweDriver: Double = 0.0,
    @SerializedName("owe_store") val oweStore: Double = 0.0
)
