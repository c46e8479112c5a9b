/*
 * Foreground service that, while the driver is logged in and online, polls the sync endpoint every
 * 20 s and posts one high-priority notification with an accept action for each newly available
 * order. onStartCommand first promotes the service to the foreground, then either stops at once or
 * starts a single poll loop. The loop rechecks the session's token and online flag on every cycle
 * and stops the service when either fails. Ids already alerted live in the in-memory seen set, so
 * they are remembered only for the life of this service instance. Each alert is also recorded in
 * the NotificationStore inbox.
 */
package com.dordemex.driver.service

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.dordemex.driver.MainActivity
import com.dordemex.driver.R
import com.dordemex.driver.data.DriverApi
import com.dordemex.driver.data.DriverOrder
import com.dordemex.driver.data.NotificationStore
import com.dordemex.driver.data.Session
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Serviço FOREGROUND que, com o entregador logado e online, consulta o sync
 * e alerta cada pedido disponível novo uma única vez, com a ação "Aceitar".
 * Deslogado ou offline, para sozinho.
 */
class DeliveryAlertService : Service() {

    companion object {
        /**
         * Id of the ongoing foreground notification; order alerts use the order id instead.
         */
        const val NOTIF_ID = 43
        private const val POLL_MS = 20_000L

        /**
         * Calling this again while the service runs only delivers another onStartCommand, where
         * the pollJob check keeps a single loop.
         */
        fun start(context: Context) {
            context.startForegroundService(Intent(context, DeliveryAlertService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, DeliveryAlertService::class.java))
        }
    }

    /**
     * The IO dispatcher runs the blocking network work. pollJob is the handle that onStartCommand
     * checks and onDestroy cancels.
     */
    private val scope = CoroutineScope(Dispatchers.IO + Job())
    private var pollJob: Job? = null
    /** Pedidos já alertados por este serviço. */
    private val seen = mutableSetOf<Long>()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForeground vem antes de tudo: o sistema exige logo após startForegroundService().
        startForeground(
            NOTIF_ID, buildNotification(),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0,
        )
        val session = Session(this)
        // Reached after startForeground, so the ongoing notification shows briefly before the
        // service stops itself. START_NOT_STICKY keeps the system from recreating it.
        if (session.token.isNullOrBlank() || !session.isOnline) {
            stopSelf()
            return START_NOT_STICKY
        }
        // A repeated start leaves a running loop alone; only a missing or finished job launches a
        // new one. START_STICKY asks the system to recreate the service if it is killed.
        if (pollJob?.isActive != true) pollJob = scope.launch { poll(session) }
        return START_STICKY
    }

    private suspend fun poll(session: Session) {
        val api = DriverApi.create(session.baseUrl)
        // Example: a cycle returning ids 7 and 9 alerts both, and a later cycle returning 9 and 12
        // alerts only 12, because seen.add returns false for 9. A failed call or a missing body
        // gives null and posts nothing.
        while (true) {
            val token = session.token
            if (token.isNullOrBlank() || !session.isOnline) break
            // Rede ruim: tenta de novo no próximo ciclo.
            runCatching { api.sync("Bearer $token").body()?.available }.getOrNull()
                ?.forEach { if (seen.add(it.id)) alert(session, it) }
            delay(POLL_MS)
        }
        // Reached only when the session check breaks the loop. Cancellation from onDestroy ends
        // the coroutine instead, at its delay.
        stopSelf()
    }

    private fun alert(session: Session, order: DriverOrder) {
        val title = "Nova entrega disponível"
        // Example: number "#105" and address "Rua A, 10" give "#105 · Rua A, 10". The customer
        // name is used only when there is no address, and with neither field the text is just the
        // number or empty.
        val text = listOfNotNull(order.number, order.customerAddress ?: order.customerName).joinToString(" · ")
        // Mesmo id do push do pedido, então os dois não se duplicam.
        val notifId = order.id.toInt()
        // SINGLE_TOP reuses a MainActivity already on top, which then gets this intent, with its
        // open_order_id extra, as a new intent.
        val open = Intent(this, MainActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("open_order_id", order.id)
        // The channel comes from TrackingService.channelForAlerts for this session. The
        // PendingIntent's request code is the order's notification id, so FLAG_UPDATE_CURRENT does
        // not overwrite another order's open_order_id extra.
        val notif = NotificationCompat.Builder(this, TrackingService.channelForAlerts(session))
            .setSmallIcon(R.drawable.ic_two_wheeler)
            .setContentTitle(title)
            .setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    this, notifId, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
            )
            .addAction(0, "Aceitar", NotificationActionReceiver.acceptIntent(this, order.id, notifId))
            .build()
        // If posting fails, the failure is ignored, and the inbox entry below is still added.
        runCatching { NotificationManagerCompat.from(this).notify(notifId, notif) }
        NotificationStore(this).add("available", title, text, order.id)
    }

    private fun buildNotification(): Notification {
        // Channels are created before the notification is built, so the tracking channel exists
        // when startForeground posts it.
        TrackingService.createChannels(this)
        val launch = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Reuses TrackingService's tracking channel. The notification is ongoing, and tapping it
        // opens MainActivity with no order extra.
        return NotificationCompat.Builder(this, TrackingService.CHANNEL_TRACKING)
            .setSmallIcon(R.drawable.ic_notifications)
            .setContentTitle("Online")
            .setContentText("Aguardando novas entregas")
            .setOngoing(true)
            .setContentIntent(launch)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
    }

    override fun onDestroy() {
        // Cancels only the poll loop; posted alerts stay in the tray.
        pollJob?.cancel()
        super.onDestroy()
    }
}
