/*
 * Drives whole MainActivity screens through Compose test APIs against the StubApi rule, whose
 * server keeps accounts, orders and a request log that the tests read back. Each test first seeds
 * Session or the stub's login, launches the activity, and then waits for text to appear, because
 * network results arrive asynchronously and resume only once the main looper idles. The helpers
 * find fields by their visible label and scroll before acting, so off-screen nodes still work.
 * They count nodes instead of asserting, so the waits can poll. One test renders the window to
 * pixels to check contrast in dark mode.
 */
package com.dordemex.driver.ui

import android.Manifest
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import com.dordemex.driver.MainActivity
import com.dordemex.driver.StubApi
import com.dordemex.driver.data.DriverCache
import com.dordemex.driver.data.Session
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Jobs 1–6: launch, log in/out, register/resubmit, pending approval, permissions, sync. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class EntryFlowsTest {
    @get:Rule val api = StubApi()
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx get() = api.context

    /**
     * The extra is added only for positive ids, so the default of 0 launches with no order to
     * open.
     */
    private fun launch(orderId: Long = 0) = ActivityScenario.launch<MainActivity>(
        Intent(ctx, MainActivity::class.java).apply { if (orderId > 0) putExtra("open_order_id", orderId) })

    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size
    /** Idles the main looper on each check, so network results resume their coroutines. */
    private fun waitFor(check: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); check() }
    private fun waitText(text: String) = waitFor { count(text) > 0 }
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    /**
     * Each pair is a field label and the text that replaces that field's whole content.
     */
    private fun type(vararg fields: Pair<String, String>) =
        fields.forEach { (label, v) -> compose.onNodeWithText(label).performScrollTo().performTextReplacement(v) }
    /**
     * Counts sync calls in the server's request log; tests compare the count against a snapshot
     * taken before an action.
     */
    private fun syncs() = api.server.requests().count { it == "GET driver/sync" }

    @Test
    fun openOrderExtraOpensItsSheetOnLaunchAndOnNewIntent() {
        api.loginAs("joao@dordemex.com")
        val scenario = launch(201)
        waitText("Parada · 2 pedidos")
        compose.onNodeWithText("PIN · #1005").assertExists()
        // Delivers a second intent to the running activity, which exercises onNewIntent instead of
        // a relaunch.
        scenario.onActivity {
            InstrumentationRegistry.getInstrumentation()
                .callActivityOnNewIntent(it, Intent().putExtra("open_order_id", 101L))
        }
        waitText("#1001")
        compose.onNodeWithText("Aceitar").assertExists()
        compose.onNodeWithText("Recusar").assertExists()
        // The new order's sheet replaces the stop sheet instead of stacking on top of it.
        assertEquals(0, count("Parada · 2 pedidos"))
    }

    @Test
    fun wrongPasswordShowsServerMessageThenLoginAndLogout() {
        // Marked as onboarded so that login lands on the home screen instead of the permissions
        // screen.
        Session(ctx).permsOnboarded = true
        launch()
        type("E-mail" to "joao@dordemex.com", "Senha" to "errada")
        tap("Entrar")
        waitText("E-mail ou senha inválidos.")
        type("Senha" to "senha123")
        tap("Entrar")
        waitText("Olá, João Silva")
        waitText("Fernanda Alves")
        // The cache holds data after login, and logging out clears it along with the token.
        assertNotNull(DriverCache(ctx).load())
        tap("Sair")
        waitText("Entrar")
        assertNull(Session(ctx).token)
        assertNull(DriverCache(ctx).load())
    }

    /**
     * NATIVE graphics mode makes Robolectric draw real pixels, which assertReadableOnDark reads
     * back.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun darkModeShowsLightTextOnDarkBackgroundOutsideTheMainScreen() {
        Session(ctx).themeMode = "dark"
        val scenario = launch()
        waitText("Entrar")
        assertReadableOnDark(scenario, "DordeMex Entregador")
        type("E-mail" to "joao@dordemex.com", "Senha" to "senha123")
        tap("Entrar")
        // permsOnboarded is left unset, so login leads to the permissions screen, which is the
        // second screen checked.
        waitText("Deixa tudo funcionando")
        assertReadableOnDark(scenario, "O app precisa dessas permissões")
    }

    /** The window as drawn, within the text's bounds: the corner is the background, the brightest pixel the text. */
    private fun assertReadableOnDark(scenario: ActivityScenario<MainActivity>, text: String) {
        val box = compose.onNodeWithText(text, substring = true).fetchSemanticsNode().boundsInWindow
        scenario.onActivity {
            val view = it.window.decorView
            // Draws the decor view into an ARGB bitmap the size of the window, so pixels can be
            // read at the same window coordinates as boundsInWindow.
            val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { b -> view.draw(Canvas(b)) }
            fun luminance(x: Int, y: Int) = Color(bmp.getPixel(x, y)).luminance()
            val background = luminance(box.left.toInt(), box.top.toInt())
            val brightest = (box.left.toInt() until box.right.toInt()).maxOf { x ->
                (box.top.toInt() until box.bottom.toInt()).maxOf { y -> luminance(x, y) } }
            assertTrue("$text: background $background", background < 0.05f)
            // This is the ratio of brightest to background luminance, each offset by 0.05. For
            // example, a background of 0.02 and text at 0.30 give 0.35 / 0.07 = 5, which passes.
            assertTrue("$text: contrast", (brightest + 0.05f) / (background + 0.05f) > 4.5f)
        }
    }

    @Test
    fun tokenTheServerRefusesEndsTheSession() {
        // The stub does not accept this token. With onboarding done, the only expected outcome is
        // the login screen with the token cleared.
        Session(ctx).apply { token = "11|expirado"; permsOnboarded = true }
        launch()
        waitText("Entrar")
        assertNull(Session(ctx).token)
    }

    @Test
    fun registerShowsTakenEmailThenSendsNewAccount() {
        launch()
        tap("Criar conta")
        type("Nome" to "Paula Reis", "E-mail" to "joao@dordemex.com", "Telefone" to "11912345678",
            "CPF" to "52998224725", "Senha" to "segredo1", "Confirmar senha" to "segredo1",
            "CNH" to "55566677788", "Placa" to "GHI7J89")
        // Typed as eleven digits, the CPF shows with its dotted mask, while the server later
        // receives the digits only.
        compose.onNodeWithText("529.982.247-25").assertExists()
        // A swipe across the signature pad leaves ink, so a signature file is sent with the form.
        compose.onNodeWithText("assinatura").performScrollTo().performTouchInput { swipeRight() }
        tap("Enviar cadastro")
        // The first submit uses an email already in the seed, so the server refuses it and the
        // form stays open.
        waitText("Este e-mail já está cadastrado.")
        type("E-mail" to "paula@dordemex.com")
        tap("Enviar cadastro")
        waitText("Cadastro em análise")
        val d = api.server.driver("paula@dordemex.com")!!
        assertEquals("pending", d["application_status"])
        assertEquals("52998224725", d["cpf"])
        assertEquals("11912345678", d["phone"])
        // The stored driver keeps phone and CPF unformatted and lists one uploaded file.
        assertEquals(listOf("signature"), d["files"])
    }

    @Test
    fun rejectedDriverResubmitsPrefilledForm() {
        api.loginAs("carlos@dordemex.com")
        launch()
        waitText("Motivo: Foto do documento ilegível")
        tap("Corrigir cadastro")
        // The resubmitted form keeps the earlier document and the prefilled fields; only the
        // password has to be typed again.
        waitText("✓ mantida do cadastro anterior")
        compose.onNodeWithText("111.222.333-96").assertExists()
        compose.onNodeWithText("Carlos Santos").assertExists()
        type("Senha" to "senha123", "Confirmar senha" to "senha123")
        tap("Enviar cadastro")
        waitText("Cadastro em análise")
        val d = api.server.driver("carlos@dordemex.com")!!
        assertEquals("pending", d["application_status"])
        assertEquals("11122233396", d["cpf"])
    }

    @Test
    fun pendingDriverChecksAgainAndLogsOut() {
        api.loginAs("maria@dordemex.com")
        launch()
        waitText("Cadastro em análise")
        // Idling first lets the sync issued on launch finish before the snapshot, so only the tap
        // can raise the count.
        compose.waitForIdle()
        val before = syncs()
        tap("Verificar agora")
        waitFor { syncs() > before }
        tap("Sair")
        waitText("Entrar")
        assertNull(Session(ctx).token)
    }

    @Test
    fun permissionRowsFollowTheSystemAndLaterSkips() {
        api.loginAs("joao@dordemex.com")
        Session(ctx).permsOnboarded = false
        val scenario = launch()
        waitText("Deixa tudo funcionando")
        // Counts rows that carry the granted content description; the count is re-read on each
        // poll.
        val granted = { compose.onAllNodesWithContentDescription("Ativada").fetchSemanticsNodes().size }
        val before = granted()
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Stepping back to STARTED and then to RESUMED replays onResume, and the test expects the
        // rows to reflect the newly granted permission after it.
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor { granted() == before + 1 }
        // Skipping still records onboarding as done in Session.
        tap("Fazer isso depois")
        waitText("Olá, João Silva")
        assertTrue(Session(ctx).permsOnboarded)
    }

    @Test
    fun relaunchWithoutNetworkShowsTheSavedSnapshot() {
        api.loginAs("joao@dordemex.com")
        // The first launch runs online until the delivery list shows, then closes, leaving a saved
        // snapshot behind.
        launch().also { waitText("Fernanda Alves") }.close()
        api.server.offline = true
        launch()
        // The banner text continues after this prefix, so it is matched as a substring.
        waitFor { compose.onAllNodesWithText("Sem conexão — mostrando dados de", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Fernanda Alves").assertExists()
        compose.onNodeWithText("#1001 · Ana Souza").assertExists()
    }

    @Test
    fun minVersionAboveTheAppShowsTheUpdateScreen() {
        val seed = File.createTempFile("seed", ".json").apply {
            // The replacement needs the seed to contain this exact spacing. Otherwise the seed is
            // copied unchanged and the update screen never appears.
            writeText(File("stubs/seed.json").readText().replace("\"min_version\": 0", "\"min_version\": 99"))
        }
        val newer = StubApi(seed)
        // Applies the second rule by hand, so its setup and teardown wrap this body the way @Rule
        // does for the class's own rules.
        newer.apply(object : Statement() {
            override fun evaluate() {
                newer.loginAs("joao@dordemex.com")
                launch()
                waitText("Atualização necessária")
                // The home greeting must not appear behind the update screen.
                assertEquals(0, count("Olá, João Silva"))
            }
        }, Description.EMPTY).evaluate()
    }
}
