/*
 * Tests DriverViewModel's request handling without any UI, against a MockWebServer that serves
 * queued responses in order, one per request. Each test enqueues replies and calls a suspend
 * method of the view model inside runBlocking. It then reads the ui state, the acted ids or the
 * pending-delivery queue. The base URL is written to Session before the view model is built, and
 * the server shuts down after each test.
 */
package com.dordemex.driver.ui

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.dordemex.driver.data.DriverOrder
import com.dordemex.driver.data.PendingDeliveries
import com.dordemex.driver.data.Session
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The view model's rules against a server that answers with chosen status codes. */
@RunWith(RobolectricTestRunner::class)
class ViewModelRulesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = MockWebServer()
    private lateinit var vm: DriverViewModel

    @Before
    fun setUp() {
        server.start()
        Session(app).baseUrl = server.url("/api/").toString()
        vm = DriverViewModel(app)
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Responses are served first in, first out, so the order of respond calls decides which
     * request gets which code.
     */
    private fun respond(code: Int, body: String = "{}") = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    /**
     * A minimal order in delivering state; only the id and status matter in these tests.
     */
    private fun order(id: Long) = DriverOrder(
        id, "#$id", status = "delivering", deliveryType = null, customerId = 1, storefrontCustomerId = null,
        customerName = null, customerPhone = null, customerAddress = null, paymentMethod = null,
        paymentStatus = null, cashReceived = null, changeAmount = null, notes = null, scheduledFor = null,
        createdAt = null, deliveredAt = null,
    )

    private fun message() = vm.ui.value.actionMessage

    @Test
    fun orderActionShowsTheServersMessageOrTheCodeOrTheNetworkFailure() = runBlocking {
        respond(422, """{"message":"Pedido já foi aceito por outro entregador."}""")
        vm.orderAction({ vm.api.accept(vm.bearer(), 5) }, 5)
        assertEquals("Pedido já foi aceito por outro entregador.", message())
        // A body that is not JSON falls back to a message carrying the status code.
        respond(500, "<html>")
        vm.orderAction({ vm.api.accept(vm.bearer(), 5) }, 5)
        assertEquals("Não foi possível atualizar (500)", message())
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START))
        vm.orderAction({ vm.api.accept(vm.bearer(), 5) }, 5)
        assertEquals("Sem conexão com o servidor — confira o Wi-Fi", message())
        assertFalse(vm.ui.value.actionBusy)
        // A failed action leaves the view model not busy and does not record the id as acted on.
        assertTrue(5L !in vm.actedIds)
    }

    @Test
    fun aDeliveryWithoutNetworkIsQueuedWithItsOwnSignatureCopy() = runBlocking {
        val signature = File(app.cacheDir, "sig.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START))
        // null means there is no error to show: the delivery was queued instead of failing.
        assertNull(vm.deliverOne(order(8), "", signature))
        val entry = vm.pendingDeliveries.all().single()
        assertEquals(8L, entry.orderId)
        // The queued copy lives at another path with the same three bytes, so deleting the
        // original cannot lose it.
        assertTrue(entry.signaturePath != signature.path && File(entry.signaturePath!!).readBytes().contentEquals(byteArrayOf(1, 2, 3)))
        assertEquals(setOf(8L), vm.ui.value.pendingSync)
        // Merging overlays the queued delivery, so an order the server still calls delivering
        // shows as delivered.
        assertEquals(listOf("delivered"), vm.mergeQueuedOrders(listOf(order(8))).map { it.status })
    }

    @Test
    fun deliverAllSendsTheSignatureToEveryOrderAndReportsEachResult() = runBlocking {
        val signature = File(app.cacheDir, "sig.png").apply { writeBytes(byteArrayOf(9, 9, 9, 9)) }
        respond(200, """{"order":{"id":1,"status":"delivered"}}""")
        respond(422, """{"message":"Pedido já entregue."}""")
        var results: Map<Long, String?> = emptyMap()
        vm.deliverAll(listOf(order(1) to "", order(2) to ""), signature) { results = it }
        assertEquals(mapOf(1L to null, 2L to "Pedido já entregue."), results)
        repeat(2) {
            val body = server.takeRequest().body.readUtf8()
            // The four bytes of value 9 appear in the UTF-8 body as four tab characters inside the
            // signature part.
            assertTrue(body.contains("name=\"signature\"") && body.contains("\u0009\u0009\u0009\u0009"))
        }
        // After both sends, the original signature and every queued copy are deleted.
        assertFalse(signature.exists())
        assertTrue(vm.pendingDeliveries.signatureDir().listFiles()!!.isEmpty())
    }

    @Test
    fun flushPendingDropsResolvedEntriesAndKeepsTheRest() = runBlocking {
        val queue = PendingDeliveries(app)
        listOf(1L, 2L, 3L, 4L).forEach { queue.add(PendingDeliveries.Entry(it, "1234", true, it)) }
        // Responses 200, 422 and 404 all drop their entries, and only the 500 for order 3 keeps
        // its entry. The success message counts only the 200.
        respond(200); respond(422); respond(500); respond(404)
        vm.flushPending(queue.all())
        assertEquals(setOf(3L), queue.ids())
        assertEquals(setOf(3L), vm.ui.value.pendingSync)
        assertEquals("1 entrega(s) offline sincronizada(s)!", message())
        assertFalse(vm.flushing)

        queue.add(PendingDeliveries.Entry(5, "", true, 5, File(app.cacheDir, "gone.png").path))
        // Sorted descending so that order 5, whose signature file is missing, comes first. The
        // request count staying at 4 shows that no request is sent for order 5 or for order 3
        // behind it.
        vm.flushPending(queue.all().sortedByDescending { it.orderId })
        assertEquals("Assinatura local não encontrada — reabra o pedido e confirme de novo.", vm.offlineQueueError)
        assertEquals(setOf(3L, 5L), queue.ids())
        assertEquals(4, server.requestCount)
    }

    @Test
    fun batchActionCountsSuccessesAndKeepsTheFirstError() = runBlocking {
        respond(200); respond(422, """{"message":"Já aceito."}"""); respond(422, """{"message":"Outro."}""")
        vm.batchAction(listOf(1, 2, 3), { vm.api.accept(vm.bearer(), it) }, "aceitos")
        // Three ids get one 200 and then two 422s. The message gives both counts and only the
        // first error text.
        assertEquals("1 ok, 2 falharam — Já aceito.", message())
        respond(500, "Server Error")
        vm.batchAction(listOf(4), { vm.api.accept(vm.bearer(), it) }, "aceitos")
        // When every id fails and the body has no message, the fallback gives the number of
        // orders.
        assertEquals("Não foi possível (1 pedidos)", message())
        // Only the success from the first batch is recorded.
        assertEquals(setOf(1L), vm.actedIds)
    }
}
