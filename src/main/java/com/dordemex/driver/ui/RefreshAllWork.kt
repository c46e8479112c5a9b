/*
 * Reloads the order list, then refetches any open detail order and passes it through
 * mergeQueuedOrders; refreshing is reset afterwards.
 */
package com.dordemex.driver.ui

internal suspend fun DriverViewModel.refreshAllWork(manual: Boolean) {
    if (manual) _ui.value = _ui.value.copy(refreshing = true)
    refreshOrders()
    val detailId = _ui.value.detailId
    if (detailId != null) {
        try {
            val r = api.order(bearer(), detailId)
            // The detailId re-check drops the response if the detail changed or closed during the
            // request.
            if (r.isSuccessful && _ui.value.detailId == detailId) {
                _ui.value = _ui.value.copy(
                    detail = r.body()?.order
                        ?.let { mergeQueuedOrders(listOf(it)).firstOrNull() ?: it }
                )
            }
        } catch (_: Exception) {
            // Ignora o erro e mantém o detalhe atual
        }
    }
    _ui.value = _ui.value.copy(refreshing = false)
}
