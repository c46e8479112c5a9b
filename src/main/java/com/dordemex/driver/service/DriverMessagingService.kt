package com.dordemex.driver.service

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.dordemex.driver.MainActivity
import com.dordemex.driver.R
import com.dordemex.driver.data.DeviceRequest
import com.dordemex.driver.data.DriverApi
import com.dordemex.driver.data.NotificationStore
import com.dordemex.driver.data.Session
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Recebe as notificações push do FCM e registra o dispositivo na API sempre
 * que o token de registro muda.
 *
 * Os campos `data` { title, body, kind, order_id } completam o bloco
 * `notification`; com `order_id` a notificação ganha a ação "Aceitar".
 */
class DriverMessagingService : FirebaseMessagingService() {

    private val scope = CoroutineScope(Dispatchers.IO + Job())

    // Token novo do FCM: registra na API e só guarda localmente quando a
    // chamada dá certo.
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        val session = Session(this)
        if (session.fcmToken == token) return
        // Cleared before the call so a failed registration leaves nothing stored, and the equality
        // check above won't skip the next attempt.
        session.fcmToken = null // força o re-registro agora
        val bearer = session.token ?: return
        val api = DriverApi.create(session.baseUrl)
        scope.launch {
            try {
                val res = api.device("Bearer $bearer", DeviceRequest(token))
                if (res.isSuccessful) session.fcmToken = token
            } catch (e: Exception) {
            }
        }
    }

    // Push que chegou com o app em primeiro plano: o sistema não mostra o
    // "notification" payload nesse caso (a mensagem cai aqui), então a gente
    // mostra manualmente.
    override fun onMessageReceived(msg: RemoteMessage) {
        super.onMessageReceived(msg)
        TrackingService.createChannels(this)
        val data = msg.data
        // The notification block wins over the data fields, which win over the fixed text.
        val title = msg.notification?.title ?: data["title"] ?: "Nova entrega!"
        val body = msg.notification?.body ?: data["body"] ?: "Abre o app pra ver"
        val orderId = data["order_id"]?.toLongOrNull()
        val session = Session(this)
        // Reusing the order id makes a repeated push for the same order replace its notification.
        // Without an order, the low 32 bits of the clock are used and may be negative.
        val notifId = (orderId ?: System.currentTimeMillis()).toInt()

        val b = NotificationCompat.Builder(this, TrackingService.channelForAlerts(session))
            .setSmallIcon(R.drawable.ic_two_wheeler)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .setContentIntent(openAppIntent(orderId))
        // The receiver also drops ids <= 0, so the button is only offered when it can work.
        if (orderId != null && orderId > 0L) {
            b.addAction(0, "Aceitar", NotificationActionReceiver.acceptIntent(this, orderId, notifId))
        }
        // A failed notify doesn't stop the push from reaching the inbox below.
        runCatching { NotificationManagerCompat.from(this).notify(notifId, b.build()) }
        // espelha na caixa de entrada
        NotificationStore(this).add(data["kind"] ?: "push", title, body, orderId ?: 0L)
    }

    // Toque no corpo da notificação: abre o app, levando o pedido quando houver.
    private fun openAppIntent(orderId: Long?): PendingIntent {
        val intent = Intent(this, MainActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .apply { if (orderId != null) putExtra("open_order_id", orderId) }
        // The request code is per order, so FLAG_UPDATE_CURRENT doesn't overwrite another order's
        // extras. Pushes without an order all share code 0, and the latest one's intent wins.
        return PendingIntent.getActivity(
            this, (orderId ?: 0L).toInt(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }
}
