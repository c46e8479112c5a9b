/*
 * Calls the request once per id in list order, counts successes and failures, turns the counts
 * into one message on the UI state, then reloads the orders.
 */
package com.dordemex.driver.ui

import retrofit2.Response

internal suspend fun DriverViewModel.batchAction(
    ids: List<Long>,
    call: suspend (Long) -> Response<*>,
    successLabel: String,
) {
    var ok = 0; var fail = 0
    var firstError: String? = null
    for (id in ids) {
        try {
            val res = call(id)
            if (res.isSuccessful) { ok++; actedIds.add(id) }
            else {
                // Only the first unsuccessful response supplies error text; a thrown exception
                // counts as a failure but sets no text.
                fail++
                if (firstError == null) firstError = errorMessage(res)
            }
        } catch (e: Exception) { fail++ }
    }
    // For example, with 3 ids where 2 succeed and 1 fails, the last branch gives "2 ok, 1
    // falharam", plus the first error text if there is one.
    val msg = when {
        fail == 0 -> "$ok pedidos $successLabel!"
        ok == 0 -> firstError ?: "Não foi possível (${ids.size} pedidos)"
        else -> "$ok ok, $fail falharam" + (firstError?.let { " — $it" } ?: "")
    }
    _ui.value = _ui.value.copy(loading = false, actionMessage = msg)
    refreshOrders()
}
