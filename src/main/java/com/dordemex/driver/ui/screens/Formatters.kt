package com.dordemex.driver.ui.screens

/** CPF progressivo: "12345678901" → "123.456.789-01"; só dígitos, no máximo 11. */
fun formatCpf(v: String): String {
    val d = v.filter { it.isDigit() }.take(11)
    return buildString {
        d.forEachIndexed { i, c ->
            when (i) {
                3, 6 -> append('.')
                9 -> append('-')
            }
            append(c)
        }
    }
}

/**
 * Telefone progressivo: "11987654321" → "(11) 98765-4321"; com 10 dígitos (fixo)
 * "(11) 8765-4321". Só dígitos, no máximo 11.
 */
fun formatPhone(v: String): String {
    val d = v.filter { it.isDigit() }.take(11)
    if (d.isEmpty()) return ""
    if (d.length <= 2) return "($d"
    val rest = d.drop(2)
    // Celular (11 dígitos) quebra depois de 5; fixo e parcial, depois de 4.
    val cut = if (d.length == 11) 5 else 4
    return if (rest.length <= cut) "(${d.take(2)}) $rest"
    else "(${d.take(2)}) ${rest.take(cut)}-${rest.drop(cut)}"
}
