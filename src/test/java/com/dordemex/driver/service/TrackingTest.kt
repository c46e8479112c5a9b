/*
 * Checks that location tracking runs only when it should, reading Robolectric's record of started
 * and stopped services and a stub server that stores posted fixes. The view model test refreshes
 * orders with fine-location permission granted and expects the tracking service to start with an
 * active-delivery count. It then turns the GPS setting off and expects that service to stop. The
 * other two tests drive the service directly: with a last known GPS fix it reports that fix, and
 * without permission it stops itself instead of posting a foreground notification.
 */
package com.dordemex.driver.service

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import com.dordemex.driver.StubApi
import com.dordemex.driver.data.Session
import com.dordemex.driver.service.ServiceTestKit.JOAO
import com.dordemex.driver.service.ServiceTestKit.ctx
import com.dordemex.driver.service.ServiceTestKit.waitFor
import com.dordemex.driver.ui.DriverViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TrackingTest {
    @get:Rule val api = StubApi()

    @Test fun viewModelTracksOnlyWithActiveDeliveriesAndGpsOn() {
        val app = ctx as Application
        api.loginAs(JOAO)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val vm = DriverViewModel(app)
        runBlocking { vm.refreshOrders() }
        // Drains every queued start until the shadow returns null, because other services may
        // start in the same refresh; single then fails unless exactly one start is for
        // TrackingService.
        val started = generateSequence { shadowOf(app).nextStartedService }.toList()
        val tracking = started.single { it.component?.className == TrackingService::class.java.name }
        // The default of 0 means a missing extra also fails this check.
        assertEquals(3, tracking.getIntExtra(TrackingService.EXTRA_ACTIVE_COUNT, 0))

        // Changed after the first refresh, so only the second refresh sees tracking switched off.
        Session(ctx).gpsTracking = false
        runBlocking { vm.refreshOrders() }
        assertEquals(TrackingService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
    }

    @Suppress("DEPRECATION")
    @Test fun trackingServiceSendsLastKnownFix() {
        api.loginAs(JOAO)
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -23.5614; longitude = -46.6559; time = System.currentTimeMillis()
        }
        shadowOf(ctx.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        val c = Robolectric.buildService(TrackingService::class.java).create().startCommand(0, 1)
        try {
            waitFor { Triple(JOAO, -23.5614, -46.6559) in api.server.locations }
        } finally {
            // Kept in finally so the service is destroyed even when waitFor times out.
            c.destroy()
        }
    }

    /**
     * No permission is granted here, unlike the other two tests.
     */
    @Test fun trackingServiceWithoutLocationPermissionStopsInsteadOfGoingForeground() {
        val c = Robolectric.buildService(TrackingService::class.java).create().startCommand(0, 1)
        assertTrue(shadowOf(c.get()).isStoppedBySelf)
        assertNull(shadowOf(c.get()).lastForegroundNotification)
        c.destroy()
    }
}
