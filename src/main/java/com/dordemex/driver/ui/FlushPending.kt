package com.dordemex.driver.ui

import com.dordemex.driver.data.DeliverRequest
import com.dordemex.driver.data.PendingDeliveries
import java.io.File
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Sincroniza a fila de entregas offline: manda cada uma (multipart com a foto
 * de assinatura, se houver) e descarta as já resolvidas no servidor. Para na
 * 1ª falha de rede e mantém o resto na fila.
 */
internal suspend fun DriverViewModel.flushPending(queue: List<PendingDeliveries.Entry>) {
    var resolved = 0
    var ok = 0
    try {
        for (entry in queue) {
            // IOException must be caught before Exception and rethrown; otherwise the generic
            // catch would swallow it and keep calling a dead network.
            try {
                val sigPath = entry.signaturePath
                val res = if (sigPath != null) {
                    val file = File(sigPath)
                    if (!file.exists()) {
                        offlineQueueError = "Assinatura local não encontrada — reabra o pedido e confirme de novo."
                        flushing = false
                        // A missing signature file stops the whole flush; this entry and every
                        // later one stay queued.
                        return
                    }
                    api.deliverWithSignature(
                        bearer(),
                        entry.orderId,
                        MultipartBody.Part.createFormData(
                            "signature",
                            file.name,
                            file.asRequestBody("image/png".toMediaType()),
                        ),
                        (if (entry.paymentReceived) "1" else "0").toRequestBody("text/plain".toMediaType()),
                    )
                } else {
                    api.deliver(bearer(), entry.orderId, DeliverRequest(entry.paymentReceived, entry.code))
                }
                // 422, 404 and 403 will not change on retry, so the entry leaves the queue; only
                // 2xx counts toward ok. E.g. 200, 404, 500 gives resolved 2, ok 1, one entry kept.
                if (res.isSuccessful || res.code() == 422 || res.code() == 404 || res.code() == 403) {
                    // resolvido no servidor: sai da fila
                    pendingDeliveries.remove(entry.orderId)
                    resolved++
                    if (res.isSuccessful) ok++
                    // outros códigos (401 etc.) → mantém na fila
                }
            } catch (e: IOException) {
                // sem rede → para o loop e mantém a fila pra próxima
                throw e
            } catch (_: Exception) {
                // outro erro: pula o item sem travar a fila
            }
        }
    } catch (_: IOException) {
        // sem rede no meio da fila → para; o resto fica pra próxima tentativa
        flushing = false
        return
    }
    flushing = false
    _ui.value = _ui.value.copy(
        pendingSync = pendingDeliveries.ids(),
        actionMessage = if (ok > 0) "$ok entrega(s) offline sincronizada(s)!" else _ui.value.actionMessage,
    )
    // Any removal refreshes the order list; with nothing resolved and an empty queue, pending
    // statuses are flushed instead.
    if (resolved > 0) {
        refreshOrders()
    } else if (pendingDeliveries.ids().isEmpty()) {
        flushPendingStatus()
    }
}
