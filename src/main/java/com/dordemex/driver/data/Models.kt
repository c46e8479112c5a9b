package com.dordemex.driver.data

/**
 * Chave do cliente/endereço desta entrega. Prefere o id do cliente da vitrine,
 * depois o id do cliente; sem id, deriva do endereço normalizado (mínimo de 8
 * caracteres, senão null).
 */
fun DriverOrder.routeKey(): String? = when {
    storefrontCustomerId != null -> "sc$storefrontCustomerId"
    customerId != null -> "c$customerId"
    else -> {
        // Punctuation becomes spaces and runs collapse, so "Rua A, 12" gives key "arua a 12".
        val norm = customerAddress?.lowercase()
            ?.replace(Regex("[^\\p{L}\\p{N} ]"), " ")
            ?.replace(Regex("\\s+"), " ")?.trim()
        if (norm != null && norm.length >= 8) "a$norm" else null
    }
}
