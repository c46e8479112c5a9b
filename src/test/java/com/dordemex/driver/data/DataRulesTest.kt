/*
 * Checks the storage and mapping rules of the data layer under Robolectric, with each test
 * building its objects from the application context. The cases cover route keys on orders, the
 * pending-delivery queue and its signature files, the notification inbox, the driver cache,
 * Session defaults and parsing, and the alert channel choice. The order() helper sets every
 * DriverOrder field not under test to null, so only the id, customer ids and address vary.
 */
package com.dordemex.driver.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.dordemex.driver.service.TrackingService
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun order(id: Long, sc: Long? = null, c: Long? = null, address: String? = null) = DriverOrder(
        id, "#$id", status = "delivering", deliveryType = null, customerId = c, storefrontCustomerId = sc,
        customerName = null, customerPhone = null, customerAddress = address, paymentMethod = null,
        paymentStatus = null, cashReceived = null, changeAmount = null, notes = null, scheduledFor = null,
        createdAt = null, deliveredAt = null,
    )

    @Test
    fun routeKeyPrefersStorefrontCustomerThenCustomerThenNormalisedAddress() {
        // A storefront customer id wins over both the customer id and the address, giving "sc5".
        // Without it, the customer id gives "c9".
        assertEquals("sc5", order(1, sc = 5, c = 9, address = "Rua A, 12").routeKey())
        assertEquals("c9", order(1, c = 9).routeKey())
        // The address fallback lower-cases the text, drops punctuation, collapses spaces and adds
        // an "a" prefix. As a result, differently written forms of one address share a key.
        assertEquals("arua das flores 12", order(1, address = "  Rua das Flores,  12!").routeKey())
        assertEquals(order(1, address = "RUA DAS FLORES 12").routeKey(), order(2, address = "rua das flores, 12").routeKey())
        // "Rua 1" yields no key, and neither does an order with no ids and no address.
        assertNull(order(1, address = "Rua 1").routeKey())
        assertNull(order(1).routeKey())
    }

    @Test
    fun pendingDeliveriesKeepOneEntryPerOrderAndDeleteUnusedSignatures() {
        val queue = PendingDeliveries(context)
        fun sig(name: String) = File(queue.signatureDir(), name).apply { writeText("png") }
        val first = sig("a.png")
        queue.add(PendingDeliveries.Entry(1, "", true, 1, first.path, order(1)))
        queue.add(PendingDeliveries.Entry(2, "1234", false, 2))
        val second = sig("b.png")
        queue.add(PendingDeliveries.Entry(1, "", true, 3, second.path))
        // After the replacement, order 1 comes after order 2.
        assertEquals(listOf(2L, 1L), queue.all().map { it.orderId })
        assertFalse("replaced signature is deleted", first.exists())
        assertEquals("1234", queue.all().first().code)
        assertFalse(queue.all().first().paymentReceived)
        queue.remove(1)
        assertFalse(second.exists())
        assertEquals(setOf(2L), queue.ids())
        queue.clear()
        assertTrue(queue.all().isEmpty())
    }

    @Test
    fun notificationStoreReplacesPerOrderAndKindTrimsTo50AndCountsUnread() {
        val store = NotificationStore(context)
        store.add("available", "a", "1", 7)
        store.add("available", "b", "2", 7)
        store.add("assigned", "c", "3", 7)
        store.add("push", "d", "4")
        store.add("push", "e", "5")
        assertEquals(listOf("e", "d", "c", "b"), store.all().map { it.title })
        assertEquals(4, store.unreadCount())
        store.markAllRead()
        // The pause puts "f" after the markAllRead moment, so "f" is the only entry counted as
        // unread.
        Thread.sleep(5)
        store.add("push", "f", "6")
        assertEquals(1, store.unreadCount())
        // Sixty more entries take the list past its limit. Only the 50 newest remain, with "n59"
        // first.
        repeat(60) { store.add("push", "n$it", "x") }
        assertEquals(50, store.all().size)
        assertEquals("n59", store.all().first().title)
        store.clear()
        assertTrue(store.all().isEmpty())
    }

    @Test
    fun driverCacheUpdatesMineWithoutTouchingSavedAt() {
        val cache = DriverCache(context)
        cache.updateMine(listOf(order(1)))
        assertEquals(listOf(1L), cache.load()!!.mine!!.map { it.id })
        assertEquals(0L, cache.savedAt())
        cache.save(SyncResponse(null, DriverStats(deliveredToday = 2), null, history = listOf(order(9))))
        val savedAt = cache.savedAt()
        cache.updateMine(listOf(order(3)))
        assertEquals(savedAt, cache.savedAt())
        assertEquals(2, cache.load()!!.stats!!.deliveredToday)
        assertEquals(listOf(9L), cache.load()!!.history!!.map { it.id })
        cache.clear()
        assertNull(cache.load())
    }

    @Test
    fun sessionSettingsFallBackAndParse() {
        val session = Session(context)
        assertEquals("https://192.168.2.87/sistema/api/", session.baseUrl)
        session.baseUrl = "http://127.0.0.1:1/sistema/api/"
        assertEquals("http://127.0.0.1:1/sistema/api/", Session(context).baseUrl)
        // Stores malformed JSON, which must read back as a null appConfig. Geo cache entries split
        // at the first bar only, and an entry without a bar maps to an empty value.
        context.getSharedPreferences("driver_settings", Context.MODE_PRIVATE).edit()
            .putString("pref_app_config", "{not json").putStringSet("pref_geo_cache", setOf("k|a|b", "solo")).commit()
        assertNull(session.appConfig)
        assertEquals(mapOf("k" to "a|b", "solo" to ""), session.geoCache)
        session.token = "t"; session.isOnline = true; session.fcmToken = "f"
        // clear drops the token and the online flag but keeps the FCM token.
        session.clear()
        assertNull(session.token)
        assertFalse(session.isOnline)
        assertEquals("f", session.fcmToken)
    }

    @Test
    fun alertChannelFollowsSoundAndVibrationPrefs() {
        val session = Session(context)
        fun channel(sound: Boolean, vibrate: Boolean): String {
            session.soundAlerts = sound; session.vibrateAlerts = vibrate
            return TrackingService.channelForAlerts(session)
        }
        assertEquals(TrackingService.CHANNEL_DELIVERIES, channel(sound = true, vibrate = true))
        assertEquals(TrackingService.CHANNEL_DELIVERIES_NOSOUND, channel(sound = false, vibrate = true))
        assertEquals(TrackingService.CHANNEL_DELIVERIES_NOVIB, channel(sound = true, vibrate = false))
        assertEquals(TrackingService.CHANNEL_DELIVERIES_QUIET, channel(sound = false, vibrate = false))
    }
}
