/*
 * Runs a foreground service that keeps the GPS and network location providers listening and posts
 * the driver's position to the driver API about every 30 seconds. start() launches it with the
 * number of active deliveries, which is shown in the ongoing notification. onStartCommand promotes
 * the service to the foreground, registers the location listener and starts a single ping loop on
 * an IO coroutine scope. The listener writes each new fix into a volatile field, and the loop
 * reads that field, falling back to the system's last known position. onDestroy cancels the loop
 * and removes the listener.
 */
package com.dordemex.driver.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.dordemex.driver.MainActivity
import com.dordemex.driver.R
import com.dordemex.driver.data.DriverApi
import com.dordemex.driver.data.LocationRequest
import com.dordemex.driver.data.LocationTracker
import com.dordemex.driver.data.Session
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Serviço FOREGROUND que mantém o GPS ativo durante as entregas e envia a
 * posição do entregador periodicamente. A notificação persistente mostra
 * quantas entregas estão em andamento.
 */
class TrackingService : Service() {

    companion object {
        const val CHANNEL_TRACKING = "tracking"

        // Canais de alerta de entrega: uma combinação de som/vibração por
        // canal, conforme as preferências salvas no app.
        const val CHANNEL_DELIVERIES = "deliveries"              // som + vibra (padrao)
        const val CHANNEL_DELIVERIES_NOSOUND = "deliveries_nosound"
        const val CHANNEL_DELIVERIES_NOVIB = "deliveries_novib"
        const val CHANNEL_DELIVERIES_QUIET = "deliveries_quiet"  // silencioso total
        const val NOTIF_ID = 42
        const val EXTRA_ACTIVE_COUNT = "active_count"

        /** Canal de alerta de entrega conforme as preferencias de som/vibra
         *  salvas no app (os dois desligados = silencioso). */
        fun channelForAlerts(session: Session): String = when {
            // The order of checks maps the preferences to channels: both on gives the default
            // channel, vibrate only gives NOSOUND, sound only gives NOVIB, and neither gives
            // QUIET. For example, soundAlerts=false and vibrateAlerts=true returns
            // "deliveries_nosound".
            session.soundAlerts && session.vibrateAlerts -> CHANNEL_DELIVERIES
            session.vibrateAlerts -> CHANNEL_DELIVERIES_NOSOUND
            session.soundAlerts -> CHANNEL_DELIVERIES_NOVIB
            else -> CHANNEL_DELIVERIES_QUIET
        }

        /**
         * startForegroundService obliges the service to call startForeground shortly afterwards.
         * onStartCommand does this unless the Android 14+ permission check stops the service
         * first.
         */
        fun start(context: Context, activeCount: Int) {
            val i = Intent(context, TrackingService::class.java)
                .putExtra(EXTRA_ACTIVE_COUNT, activeCount)
            context.startForegroundService(i)
        }

        /**
         * Stopping the service runs onDestroy, which ends the ping loop and removes the location
         * listener.
         */
        fun stop(context: Context) {
            context.stopService(Intent(context, TrackingService::class.java))
        }

        /** Canais de alerta/rastreamento. */
        fun createChannels(context: Context) {
            val nm = context.getSystemService(NotificationManager::class.java)
            // Creating a channel with an id that already exists keeps the user's settings for it.
            // That lets buildNotification call this method on every start.
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_TRACKING,
                    "Rastreamento de entrega",
                    NotificationManager.IMPORTANCE_LOW,
                ).apply { description = "Mostra quando o GPS está enviando posição" },
            )
            // Alerta de entrega: high importance pra entrar HEADS-UP. Os 4
            // canais fixam as combinações de som/vibra possíveis.
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_DELIVERIES,
                    "Novas entregas",
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    description = "Alerta quando surge entrega disponível"
                    enableVibration(true)
                },
            )
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_DELIVERIES_NOSOUND,
                    "Novas entregas (sem som)",
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    description = "Alertas de entrega que vibram sem tocar"
                    // Removing the channel sound makes this channel vibrate only. The default
                    // deliveries channel keeps the system sound.
                    setSound(null, null)
                    enableVibration(true)
                },
            )
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_DELIVERIES_NOVIB,
                    "Novas entregas (sem vibração)",
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    description = "Alertas de entrega com som, sem vibrar"
                    enableVibration(false)
                },
            )
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_DELIVERIES_QUIET,
                    "Novas entregas (silencioso)",
                    NotificationManager.IMPORTANCE_DEFAULT,
                ).apply {
                    description = "Alertas de entrega sem som nem vibração"
                    setSound(null, null)
                    enableVibration(false)
                },
            )
        }
    }

    /**
     * Network calls run on the IO dispatcher. The ping loop is launched as a child of this scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + Job())
    private var locManager: LocationManager? = null
    private var pingJob: Job? = null
    @Volatile private var latestFix: Pair<Double, Double>? = null

    // Guarda o fix mais recente recebido dos providers.
    private val locListener = LocationListener { loc ->
        latestFix = loc.latitude to loc.longitude
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The count falls back to 1 when the extra is missing or the intent is null, as on a
        // sticky restart. A count of 1 gives the singular notification text.
        val count = intent?.getIntExtra(EXTRA_ACTIVE_COUNT, 1) ?: 1
        // Android 14+ refuses a location-type foreground service without location permission
        // (SecurityException), so the service stops instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && !LocationTracker.hasPermission(this)) {
            stopSelf()
            // Returning NOT_STICKY keeps the system from recreating a service that cannot legally
            // run.
            return START_NOT_STICKY
        }
        startForeground(NOTIF_ID, buildNotification(count), foregroundType())
        startLocationUpdates()
        startPingLoop()
        // With START_STICKY the system may recreate the service after killing it. It then passes a
        // null intent, so the count becomes 1.
        return START_STICKY
    }

    private fun startLocationUpdates() {
        // Without permission (which gets here only below Android 14) no updates are requested. The
        // ping loop still runs on the last known position.
        if (!LocationTracker.hasPermission(this)) return
        val lm = getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        locManager = lm
        // Updates are requested at most every 10 s and 10 m, and whichever provider reports last
        // sets latestFix. runCatching lets one provider fail, for example when it is absent,
        // without skipping the other.
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach { p ->
            runCatching { lm.requestLocationUpdates(p, 10_000L, 10f, locListener) }
        }
    }

    private fun foregroundType(): Int {
        // The location type is declared only on Android 14+, matching the permission gate in
        // onStartCommand. Below that, 0 is passed.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
        } else 0
    }

    private fun startPingLoop() {
        // A repeated start, such as start() with a new count, refreshes the notification but does
        // not launch a second loop.
        if (pingJob?.isActive == true) return
        // baseUrl is read once per loop, while the token is re-read on every cycle.
        val session = Session(this)
        val api = DriverApi.create(session.baseUrl)
        pingJob = scope.launch {
            while (true) {
                val token = session.token
                // A missing or blank token ends the loop for good. Only a later onStartCommand
                // starts a new one.
                if (token.isNullOrBlank()) break
                // Sem GPS marcado neste ciclo, usa o último fix conhecido do
                // sistema.
                val point = latestFix ?: LocationTracker.lastKnown(this@TrackingService)
                // When neither a fresh fix nor a last known position exists, the cycle sends
                // nothing and just waits.
                if (point != null) {
                    runCatching {
                        // Any failure is swallowed, and the next attempt comes after the 30 s
                        // delay. The first ping is sent immediately.
                        api.location("Bearer $token", LocationRequest(point.first, point.second))
                    }.onFailure { /* rede ruim: tenta de novo no próximo ciclo */ }
                }
                // The delay is a cancellation point, so pingJob.cancel() in onDestroy ends the
                // loop here.
                delay(30_000)
            }
        }
    }

    private fun buildNotification(activeCount: Int): Notification {
        createChannels(this)
        // Request code 0 keeps reusing the same PendingIntent, and UPDATE_CURRENT refreshes it.
        // FLAG_IMMUTABLE is required on Android 12+.
        val launch = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // A count of 3 gives "3 entregas em andamento — GPS ativo". Zero or a negative count falls
        // back to the singular text.
        val body = if (activeCount <= 1) "Entrega em andamento — GPS ativo"
        else "$activeCount entregas em andamento — GPS ativo"
        return NotificationCompat.Builder(this, CHANNEL_TRACKING)
            .setSmallIcon(R.drawable.ic_two_wheeler)
            .setContentTitle("Em rota de entrega")
            .setContentText(body)
            .setOngoing(true)
            .setContentIntent(launch)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
    }

    override fun onDestroy() {
        // The loop is cancelled before the listener is removed, so no further ping starts while
        // the service is shutting down.
        pingJob?.cancel()
        runCatching { locManager?.removeUpdates(locListener) }
        super.onDestroy()
    }
}
