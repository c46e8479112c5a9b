package com.dordemex.driver.ui

import com.dordemex.driver.data.DriverOrder
import java.io.File

// Entrega em lote: a mesma assinatura é passada a todas as entregas.
// Os erros por pedido são repassados a onDone.
internal suspend fun DriverViewModel.deliverAll(
    items: List<Pair<DriverOrder, String>>, // cada entrega com seu código
    signatureFile: File?,
    onDone: (Map<Long, String?>) -> Unit,
) {
    val errs = mutableMapOf<Long, String?>()
    for ((order, code) in items) {
        _ui.value = _ui.value.copy(loading = true)
        errs[order.id] = deliverOne(order, code, signatureFile)
    }
    // Deleted only after every order was tried; each delivery sends its own copy of it.
    signatureFile?.delete()
    _ui.value = _ui.value.copy(loading = false)
    refreshOrders()
    onDone(errs)
}
