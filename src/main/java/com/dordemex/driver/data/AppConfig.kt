package com.dordemex.driver.data

import com.google.gson.annotations.SerializedName

/**
 * Configuração pública do app. Todo campo é tolerante: a ausência cai em
 * defaults inertes.
 */
data class AppConfig(
    @SerializedName("min_version")     val minVersion: Int = 0,
    @SerializedName("support_email")   val supportEmail: String? = null,
    @SerializedName("support_whatsapp") val supportWhatsapp: String? = null,
    @SerializedName("update_url")      val updateUrl: String? = null
)
