/*
 * Exercises the boot receiver and the delivery alert service against the local API that StubApi
 * starts. A boot is expected to start DeliveryAlertService only for ACTION_BOOT_COMPLETED with a
 * logged-in, online session. The service must post its foreground notification and one alert per
 * available order, and it must stop itself when no one is logged in.
 */
package com.dordemex.driver.service

import android.app.Application
import android.content.Intent
import com.dordemex.driver.StubApi
import com.dordemex.driver.data.NotificationStore
import com.dordemex.driver.data.Session
import com.dordemex.driver.service.ServiceTestKit.JOAO
import com.dordemex.driver.service.ServiceTestKit.ctx
import com.dordemex.driver.service.ServiceTestKit.notifs
import com.dordemex.driver.service.ServiceTestKit.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootAndAlertsTest {
    @get:Rule val api = StubApi()

    /**
     * Each read builds, creates and starts a new service, so every use runs onStartCommand once.
     */
    private val alerts get() = Robolectric.buildService(DeliveryAlertService::class.java).create().startCommand(0, 1)

    @Test fun bootStartsAlertsOnlyWhenLoggedInAndOnline() {
        val app = shadowOf(ctx as Application)
        fun boot(action: String = Intent.ACTION_BOOT_COMPLETED) = BootReceiver().onReceive(ctx, Intent(action))
        val session = Session(ctx).apply { isOnline = true }
        boot() // logged out
        api.loginAs(JOAO)
        session.isOnline = false
        boot()
        session.isOnline = true
        boot(Intent.ACTION_MY_PACKAGE_REPLACED)
        // None of the first three boots may start a service: the logged-out one, the offline one,
        // and the one with the package-replaced action.
        assertNull(app.nextStartedService)
        boot()
        assertEquals(DeliveryAlertService::class.java.name, app.nextStartedService.component?.className)
    }

    @Test fun alertServiceNotifiesEachAvailableOrder() {
        api.loginAs(JOAO)
        Session(ctx).isOnline = true
        val c = alerts
        try {
            assertNotNull(shadowOf(c.get()).lastForegroundNotification)
            // Waits for three inbox entries, then expects orders 101 to 103 as "available". Each
            // has a notification under its own order id, on the alert channel, with a single
            // "Aceitar" action.
            waitFor { NotificationStore(ctx).all().size == 3 }
            assertEquals(setOf(101L, 102L, 103L), NotificationStore(ctx).all().filter { it.kind == "available" }.map { it.orderId }.toSet())
            for (id in 101..103) {
                val n = notifs.getNotification(id)
                assertEquals(TrackingService.channelForAlerts(Session(ctx)), n.channelId)
                assertEquals("Aceitar", n.actions.single().title)
            }
        } finally {
            // Destroying the controller in finally ends the service even when an assertion fails.
            c.destroy()
        }
    }

    @Test fun alertServiceStopsItselfWhenLoggedOut() {
        Session(ctx).isOnline = true
        val c = alerts
        // With no login, the service stops itself during its first start.
        assertTrue(shadowOf(c.get()).isStoppedBySelf)
        c.destroy()
    }
}
