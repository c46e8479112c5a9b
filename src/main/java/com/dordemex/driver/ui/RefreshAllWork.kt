package com.dordemex.driver.ui

import com.dordemex.driver.data.DriverOrder

internal suspend fun DriverViewModel.refreshAllWork(manual: Boolean) {
    if (manual) _ui.value = _ui.value.copy(refreshing = true)
    refreshOrders()
    val detailId = _ui.value.detailId
    if (detailId != null) {
        try {
            val r = api.order(bearer(), detailId)
            // Drop the response if the open detail changed while the request was running, so an
            // old order never replaces a newer one.
            if (r.isSuccessful && _ui.value.detailId == detailId) {
                val detailOrder: DriverOrder? = r.body()?.order
                _ui.value = _ui.value.copy(
                    detail = detailOrder
                        ?.let { mergeQueuedOrders(listOf(it)).firstOrNull() ?: it }
                )
            }
        } catch (_: Exception) {
            // 忽略错误，保留当前详情
        }
    }
    // Cleared even when not manual, so it never stays set.
    _ui.value = _ui.value.copy(refreshing = false)
}
