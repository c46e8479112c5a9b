package com.dordemex.driver.ui

import android.util.Log
import com.dordemex.driver.data.OrderResponse
import java.io.IOException
import java.net.SocketTimeoutException
import javax.net.ssl.SSLException
import retrofit2.Response

/**
 * Executa uma ação de status com tratamento de rede: no sucesso atualiza a
 * tela e já puxa a lista; nas falhas, mostra uma mensagem clara.
 * [offlineDelivery], quando presente, enfileira a confirmação localmente se a
 * falha for de conectividade (timeout ou outra falha de I/O).
 */
internal suspend fun DriverViewModel.orderAction(
    call: suspend () -> Response<OrderResponse>,
    id: Long,
    offlineDelivery: (() -> Boolean)? = null,
) {
    // Catch order matters: SocketTimeoutException and SSLException are both IOExceptions, so they
    // must come first. SSL errors are never queued offline.
    try {
        val res = call()
        if (res.isSuccessful) {
            actedIds.add(id)
            // The acted order also leaves the offer queue, so it is gone from offers before the
            // refresh returns.
            _ui.value = _ui.value.copy(
                detail = res.body()?.order,
                offerQueue = _ui.value.offerQueue.filterNot { it.id == id },
                actionBusy = false,
                actionMessage = "Atualizado!",
            )
            refreshOrders()
        } else {
            // Any failure reading or parsing the error body falls back to the generic message with
            // the HTTP code.
            val msg = errorMessage(res)
            _ui.value = _ui.value.copy(actionBusy = false, actionMessage = msg ?: "Não foi possível atualizar (${res.code()})")
        }
    } catch (e: SocketTimeoutException) {
        // With an offline fallback, a timeout goes to tryOffline instead of showing an error.
        if (offlineDelivery != null) tryOffline(e, offlineDelivery)
        else {
            Log.e("DRV", "orderAction timeout", e)
            _ui.value = _ui.value.copy(actionBusy = false, actionMessage = "Loja demorou pra responder — tente de novo")
        }
    } catch (e: SSLException) {
        Log.e("DRV", "orderAction ssl", e)
        _ui.value = _ui.value.copy(actionBusy = false, actionMessage = "Erro de conexão segura com a loja")
    } catch (e: IOException) {
        if (offlineDelivery != null) tryOffline(e, offlineDelivery)
        else {
            Log.e("DRV", "orderAction io", e)
            _ui.value = _ui.value.copy(actionBusy = false, actionMessage = "Sem conexão com o servidor — confira o Wi-Fi")
        }
    } catch (e: Exception) {
        Log.e("DRV", "orderAction bug", e)
        _ui.value = _ui.value.copy(actionBusy = false, actionMessage = "Erro interno: ${e.javaClass.simpleName}: ${e.message}")
    }
}
