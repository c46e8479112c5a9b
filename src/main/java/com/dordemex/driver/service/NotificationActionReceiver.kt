package com.dordemex.driver.service

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.gson.JsonParser
import com.dordemex.driver.MainActivity
import com.dordemex.driver.R
import com.dordemex.driver.data.DriverApi
import com.dordemex.driver.data.Session
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Ação "Aceitar" rápida direto da notificação: aceita o pedido na API e
 * leva pra tela do pedido ao tocar no resultado.
 *
 * O resultado sai numa notificação nova, em canal quieto. A mensagem de erro
 * vem do campo `message` do corpo de erro; se o corpo não for JSON válido,
 * usa-se um texto padrão.
 */
class NotificationActionReceiver : BroadcastReceiver() {

    // goAsync mantém o receiver vivo depois do onReceive voltar, enquanto a
    // API é chamada.
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_ACCEPT) return
        val orderId = intent.getLongExtra(EXTRA_ORDER_ID, 0L)
        val notifId = intent.getIntExtra(EXTRA_NOTIF_ID, 0)
        // A missing extra reads as 0 and is dropped here too.
        if (orderId <= 0L) return

        val session = Session(context)
        val token = session.token ?: return
        val api = DriverApi.create(session.baseUrl)
        // finish() must run once the work ends, or the broadcast is held until the system times it
        // out.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
            var ok: Boolean
            var message: String
            try {
                val res = api.accept("Bearer $token", orderId)
                if (res.isSuccessful) {
                    ok = true
                    message = ""
                } else {
                    ok = false
                    val raw = res.errorBody()?.string()
                    message = raw?.let {
                        // Invalid JSON, a non-object body or a missing "message" all give null,
                        // which falls through to the default text.
                        runCatching { JsonParser.parseString(it).asJsonObject["message"]?.asString }.getOrNull()
                    } ?: "O pedido não está mais disponível"
                }
            } catch (e: Exception) {
                ok = false
                message = "Sem conexão — abre o app pra tentar de novo"
            }
            // 0 is the default when no offer id came in, so there's nothing to cancel.
            if (notifId != 0) runCatching { NotificationManagerCompat.from(context).cancel(notifId) }
            postResult(context, ok, orderId, message)
            pending.finish()
        }
    }

    /**
     * The result uses id orderId + 20000, so order 42 posts as 20042 while its offer was 42.
     */
    private fun postResult(context: Context, ok: Boolean, orderId: Long, message: String) {
        // On Android 8+ a notification on a channel that doesn't exist isn't shown, so
        // "deliveries_quiet" is created first.
        TrackingService.createChannels(context)
        val open = Intent(context, MainActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .apply { putExtra("open_order_id", orderId) }
        // This has the same target and request code as the offer's tap intent for this order, so
        // both resolve to one PendingIntent. Their extras are identical.
        val pi = PendingIntent.getActivity(
            context, orderId.toInt(), open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notif = NotificationCompat.Builder(context, TrackingService.CHANNEL_DELIVERIES_QUIET)
            .setSmallIcon(if (ok) R.drawable.ic_check_circle else R.drawable.ic_error)
            .setContentTitle(if (ok) "Pedido aceito!" else "Não foi possível aceitar")
            .setContentText(if (ok) "Toca pra ver os detalhes da entrega" else message)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()
        // id próprio (deslocado) pra não brigar com a notificação de oferta
        runCatching { NotificationManagerCompat.from(context).notify(orderId.toInt() + 20000, notif) }
    }

    companion object {
        const val ACTION_ACCEPT = "com.dordemex.driver.action.ACCEPT_ORDER"
        const val EXTRA_ORDER_ID = "order_id"
        const val EXTRA_NOTIF_ID = "notif_id"

        /**
         * Broadcast explícito pro receiver acima, com o pedido e o id da
         * notificação de oferta.
         */
        fun acceptIntent(context: Context, orderId: Long, notifId: Int): PendingIntent {
            val intent = Intent(context, NotificationActionReceiver::class.java)
                .setAction(ACTION_ACCEPT)
                .putExtra(EXTRA_ORDER_ID, orderId)
                .putExtra(EXTRA_NOTIF_ID, notifId)
            return PendingIntent.getBroadcast(
                context, orderId.toInt(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }
    }
}
