/*
 * Tests push handling and the accept action from notifications, using the local API from StubApi
 * and the shared helpers in ServiceTestKit. Pushes go straight into
 * DriverMessagingService.onMessageReceived. Work that finishes off the test thread is awaited with
 * waitFor, which idles the main looper between checks.
 */
package com.dordemex.driver.service

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.dordemex.driver.StubApi
import com.dordemex.driver.data.NotificationStore
import com.dordemex.driver.data.Session
import com.dordemex.driver.service.ServiceTestKit.JOAO
import com.dordemex.driver.service.ServiceTestKit.ctx
import com.dordemex.driver.service.ServiceTestKit.notifs
import com.dordemex.driver.service.ServiceTestKit.text
import com.dordemex.driver.service.ServiceTestKit.waitFor
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Shared by the service tests of this package. */
object ServiceTestKit {
    const val JOAO = "joao@dordemex.com"
    val ctx: Context get() = ApplicationProvider.getApplicationContext()
    val notifs get() = shadowOf(ctx.getSystemService(NotificationManager::class.java))
    /**
     * Returns a notification extra, such as the title, as a plain string, or null when it is
     * absent.
     */
    fun Notification.text(key: String) = extras.getCharSequence(key)?.toString()

    /** Polls [cond], idling the main looper, for up to 10 s. */
    fun waitFor(cond: () -> Boolean) {
        // The limit is a deadline rather than a loop count, so slow background calls still get the
        // full 10 seconds.
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "condition not met in 10 s" }
            // Idling the main looper runs callbacks posted to the main thread, so their results
            // become visible to cond.
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class PushAndAcceptTest {
    @get:Rule val api = StubApi()

    /**
     * Each read creates a new service instance.
     */
    private val fcm get() = Robolectric.buildService(DriverMessagingService::class.java).create().get()

    /**
     * Builds a RemoteMessage whose data map holds the given pairs; the tests here never check the
     * "x" sender id.
     */
    private fun push(vararg data: Pair<String, String>) =
        fcm.onMessageReceived(RemoteMessage.Builder("x").apply { data.forEach { addData(it.first, it.second) } }.build())

    @Test fun pushWithOrderOffersAcceptAndFillsInbox() {
        // A push with order_id gets the alert channel, a notification id equal to the order id and
        // a single "Aceitar" action, and it is stored in the inbox with its kind.
        push("order_id" to "101", "title" to "Nova entrega!", "body" to "#1001", "kind" to "available")
        val n = notifs.getNotification(101)
        assertEquals(TrackingService.channelForAlerts(Session(ctx)), n.channelId)
        assertEquals("Aceitar", n.actions.single().title)
        assertEquals(listOf(101L to "available"), NotificationStore(ctx).all().map { it.orderId to it.kind })

        // A push without order_id must show no actions.
        push("title" to "Aviso", "body" to "Loja fecha às 22h")
        assertTrue(notifs.allNotifications.single { it.text(Notification.EXTRA_TITLE) == "Aviso" }.actions.isNullOrEmpty())
    }

    @Test fun newTokenIsRegisteredOnlyWhenLoggedIn() {
        // The token received while logged out must not reach the server. Only "tok-1", sent after
        // login, is registered, through exactly one POST driver/device request.
        fcm.onNewToken("tok-0") // logged out
        api.loginAs(JOAO)
        fcm.onNewToken("tok-1")
        waitFor { Session(ctx).fcmToken == "tok-1" }
        assertEquals(listOf(JOAO to "tok-1"), api.server.devices)
        assertEquals(1, api.server.requests().count { it == "POST driver/device" })
    }

    @Test fun acceptFromNotificationPostsTheOutcome() {
        api.loginAs(JOAO)
        // The outcome appears as notification 20101, and the server must record JOAO as the
        // order's driver.
        NotificationActionReceiver.acceptIntent(ctx, 101, 101).send()
        waitFor { notifs.getNotification(20101) != null }
        assertEquals(JOAO, api.server.order(101)!!["driver"])
        assertEquals("Pedido aceito!", notifs.getNotification(20101).text(Notification.EXTRA_TITLE))

        // A second driver accepting the same order must get the failure title and text, while the
        // order keeps its first driver.
        api.loginAs("maria@dordemex.com")
        NotificationActionReceiver.acceptIntent(ctx, 101, 101).send()
        waitFor { notifs.getNotification(20101).text(Notification.EXTRA_TITLE) == "Não foi possível aceitar" }
        assertEquals("Pedido já foi aceito por outro entregador.", notifs.getNotification(20101).text(Notification.EXTRA_TEXT))
        assertEquals(JOAO, api.server.order(101)!!["driver"])
    }
}
