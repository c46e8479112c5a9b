/*
 * Exercises the logged-in home screen of one seeded courier through Compose input against the
 * StubApi server. Results are then checked in the server's stored orders, the local delivery queue
 * or the view model state. openAsJoao logs in, launches MainActivity and waits for the delivery
 * list, so every test starts from a loaded home screen. slide turns dp positions into pixel swipes
 * on the swipe tracks. detailId reads which order sheet the activity's DriverViewModel holds open.
 * Network effects are awaited with waitFor, which idles the main looper on each poll.
 */
package com.dordemex.driver.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.swipeRight
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso
import com.dordemex.driver.MainActivity
import com.dordemex.driver.StubApi
import com.dordemex.driver.data.DriverApi
import com.dordemex.driver.data.NotificationStore
import com.dordemex.driver.data.PendingDeliveries
import com.dordemex.driver.data.RejectRequest
import com.dordemex.driver.data.Session
import java.io.File
import java.net.ServerSocket
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Jobs 7–12 on João's home: offers, finishing a stop, offline delivery, order sheet, earnings, inbox. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class HomeFlowsTest {
    @get:Rule val api = StubApi()
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx get() = api.context
    private val server get() = api.server
    private lateinit var scenario: ActivityScenario<MainActivity>

    private fun openAsJoao() {
        api.loginAs("joao@dordemex.com")
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitText("Fernanda Alves")
    }

    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size
    /** Idles the main looper on each check, so network results resume their coroutines. */
    private fun waitFor(check: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); check() }
    private fun waitText(text: String) = waitFor { count(text) > 0 }
    private fun tap(text: String) = compose.onNodeWithText(text).performClick()
    /**
     * Fails with a NullPointerException if the server has no order with that id.
     */
    private fun order(id: Long) = server.order(id)!!
    private fun detailId(): Long? {
        var id: Long? = null
        // ViewModelProvider on the activity returns the view model the screen uses; the local
        // variable carries the value out of the onActivity block.
        scenario.onActivity { id = ViewModelProvider(it)[DriverViewModel::class.java].ui.value.detailId }
        return id
    }

    /** Drags a SwipeDecision's thumb between two x positions (in dp from the screen's left edge; <0 from the right). */
    private fun slide(textOnTrack: String, fromDp: Float, toDp: Float) {
        val node = compose.onNodeWithText(textOnTrack).performScrollTo()
        val left = node.fetchSemanticsNode().boundsInRoot.left
        val screen = ctx.resources.displayMetrics.widthPixels.toFloat()
        node.performTouchInput {
            // Touch coordinates are relative to the node, hence the subtraction of left. With this
            // class's config, the screen is 411dp at density 3, or 1233 px, so -22dp maps to 1233
            // − 66 = 1167 px before subtracting left.
            fun x(dp: Float) = (if (dp < 0) screen + dp * density else dp * density) - left
            swipe(Offset(x(fromDp), centerY), Offset(x(toDp), centerY), 600)
        }
    }

    /** Single-mode track in the order sheet: 20dp padding, thumb centre 32dp further. */
    private fun confirmStop() = slide("Arraste pra confirmar ▸", 52f, -22f)

    @Test
    fun headOfferSwipedLeftIsRejectedAndAcceptAllTakesTheRest() {
        openAsJoao()
        // Half the screen width in dp, which is 205.5 for a 411dp screen.
        val half = ctx.resources.displayMetrics.widthPixels / ctx.resources.displayMetrics.density / 2
        slide("◂ Recusar", half, 32f) // dual track: the thumb rests in the middle of the screen
        // The server records the rejection on order 101, and the count on the next button shows
        // that two offers remain.
        waitFor { "joao@dordemex.com" in order(101)["rejected_by"] as List<*> }
        waitText("Aceitar todos (2)")
        tap("Aceitar todos (2)")
        waitText("2 pedidos aceitos!")
        assertEquals(listOf("joao@dordemex.com", "joao@dordemex.com"), listOf(order(102)["driver"], order(103)["driver"]))
        // The rejected offer stays unassigned.
        assertEquals(null, order(101)["driver"])
    }

    @Test
    fun headOfferReplacedOnSyncIsTheOneASwipeAccepts() {
        openAsJoao()
        val half = ctx.resources.displayMetrics.widthPixels / ctx.resources.displayMetrics.density / 2
        slide("◂ Recusar", half, half + 20f) // too short to decide: the thumb springs back
        // Rejects 101 directly through the API with the same bearer token, so the UI learns of it
        // only on refresh.
        runBlocking { DriverApi.create(api.url).reject("Bearer ${Session(ctx).token}", 101, RejectRequest()) }
        tap("Atualizar")
        waitText("Aceitar todos (2)") // 101 left the queue: 102 is the head offer now
        // Same label as before, but now on 102's track; -32dp ends near the right edge, so this
        // swipe accepts.
        slide("◂ Recusar", half, -32f)
        waitFor { order(102)["driver"] == "joao@dordemex.com" }
        assertEquals(null, order(101)["driver"])
    }

    @Test
    fun availableCardSwipedRightIsAcceptedAndBecomesADelivery() {
        openAsJoao()
        val card = compose.onNodeWithText("#1003 · Camila Rocha", substring = true).performScrollTo()
        val left = card.fetchSemanticsNode().boundsInRoot.left
        server.offline = true
        // Binds the stub's port with a socket that accepts connections and never replies. The
        // accept request therefore hangs while this block runs, and the batch button shows as
        // disabled.
        ServerSocket(URI(api.url).port).use { // a server that never answers: the accept stays in flight
            card.performTouchInput { swipe(center, center.copy(x = right), 600) }
            waitFor { compose.onAllNodes(hasText("Aceitar todos (3)") and isNotEnabled()).fetchSemanticsNodes().isNotEmpty() }
        }
        waitText("Sem conexão com o servidor — confira o Wi-Fi")
        // After the socket closes, the request fails; the card's left edge returning to its first
        // value shows the swipe was undone.
        waitFor { card.fetchSemanticsNode().boundsInRoot.left == left } // the failed accept puts the card back
        server.offline = false
        card.performTouchInput { swipe(center, center.copy(x = right), 600) }
        waitFor { order(103)["driver"] == "joao@dordemex.com" }
        waitText("Camila Rocha")
        // Once accepted, the order no longer appears as an available card, while the customer name
        // shows among the deliveries.
        assertEquals(0, compose.onAllNodesWithText("#1003 · Camila Rocha", substring = true).fetchSemanticsNodes().size)
    }

    @Test
    fun wrongPinKeepsItsOrderOpenUntilTheRightPin() {
        openAsJoao()
        tap("Fernanda Alves")
        waitText("Parada · 2 pedidos")
        // The test expects 1234 to be the right PIN for #1004 and 0000 to be wrong for #1005.
        compose.onNodeWithText("PIN · #1004").performTextInput("1234")
        compose.onNodeWithText("PIN · #1005").performTextInput("0000")
        confirmStop()
        waitFor { order(201)["status"] == "delivered" }
        // The error sits under 202's PIN field (the snackbar shows it too).
        waitFor { compose.onAllNodes(hasText("PIN incorreto.") and hasAnySibling(hasText("PIN · #1005"))).fetchSemanticsNodes().isNotEmpty() }
        // A failed PIN leaves that order in delivering, while the other order in the same stop is
        // delivered.
        assertEquals("delivering", order(202)["status"])
        // The failed field was emptied, so the typed text is exactly the new PIN.
        compose.onNodeWithText("PIN · #1005").performTextInput("5678")
        confirmStop()
        waitFor { order(202)["status"] == "delivered" }
        waitFor { count("PIN · #1005") == 0 }
        // Delivering the last pending order closes the sheet.
        assertNull(detailId())
    }

    @Test
    fun offlineSignatureDeliveryIsQueuedWithOwnCopiesAndSentOnNextSync() {
        openAsJoao()
        tap("Fernanda Alves")
        tap("Assinatura")
        compose.onNodeWithText("assinatura").performTouchInput { swipeRight() }
        server.offline = true
        // The server goes offline before confirming, so both deliveries are queued instead of
        // sent.
        confirmStop()
        waitText("Aguardando sincronizar")
        val queue = PendingDeliveries(ctx).all()
        assertEquals(listOf(201L, 202L), queue.map { it.orderId }.sorted())
        val sigs = queue.map { File(it.signaturePath!!) }
        assertTrue(sigs.all { it.isFile && it.length() > 0 })
        // Each queued delivery holds its own signature file, not one shared copy.
        assertEquals(2, sigs.toSet().size)
        server.offline = false
        tap("Atualizar")
        waitFor { PendingDeliveries(ctx).all().isEmpty() }
        assertEquals(listOf("signature", "signature"), listOf(order(201)["delivered_via"], order(202)["delivered_via"]))
        // Sending the queue deletes the signature copies.
        assertTrue(sigs.none { it.exists() })
        waitFor { count("Aguardando sincronizar") == 0 }
    }

    @Test
    fun inboxRowOpensItsOrderAndClosingTheSheetClearsIt() {
        // Added before launch so the row exists when home loads; the test expects the last
        // argument to tie the row to order 101.
        NotificationStore(ctx).add("available", "Pedido novo", "Av. Paulista", 101)
        openAsJoao()
        tap("Avisos")
        tap("Pedido novo")
        waitText("#1001")
        assertEquals(101L, detailId())
        compose.onNodeWithText("Aceitar").assertExists()
        // Back closes the order sheet and clears detailId.
        Espresso.pressBack()
        waitFor { count("#1001") == 0 }
        assertNull(detailId())
    }

    @Test
    fun earningsShowTodaysFeesAndAHistoryRowOpensItsOrder() {
        openAsJoao()
        tap("Ganhos")
        // Matches the fee only next to the today's-earnings label, so the same amount shown
        // elsewhere does not satisfy the check.
        compose.onNode(hasText("R$ 5,00") and hasAnySibling(hasText("GANHOS DE HOJE"))).assertExists()
        compose.onNodeWithText("1 entrega(s)").assertExists()
        compose.onNodeWithText("#0998 · Helena Costa").performScrollTo().performClick()
        waitText("Entregue")
        // The history row opens the delivered order 301 in the sheet.
        assertEquals(301L, detailId())
    }

    @Test
    fun inboxBadgeCountsUnreadAndBackReturnsHomeWithAllRead() {
        NotificationStore(ctx).apply {
            add("available", "Pedido novo", "Av. Paulista", 101)
            add("push", "Aviso da loja", "Loja fecha às 22h")
        }
        openAsJoao()
        compose.onNodeWithContentDescription("2 não lidos").assertExists()
        tap("Avisos")
        waitText("Pedido novo")
        waitText("Aviso da loja")
        compose.onNodeWithContentDescription("Voltar").performClick()
        waitText("Olá, João Silva")
        // Leaving the inbox marks every notice as read in the store, and the badge disappears.
        assertEquals(0, NotificationStore(ctx).unreadCount())
        waitFor { compose.onAllNodesWithContentDescription("2 não lidos").fetchSemanticsNodes().isEmpty() }
    }
}
