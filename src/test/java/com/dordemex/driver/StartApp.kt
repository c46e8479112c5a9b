/*
 * Runs the whole app once under Robolectric against a local StoreApiServer seeded from a JSON
 * file, as a manual run that prints output rather than asserting. The server URL is written into
 * Session before MainActivity launches, so the app's first requests go to it. When driver.email is
 * set, the run types the credentials, taps "Entrar", waits for the login screen to go away and
 * skips the permissions onboarding if it appears. In every case it then prints the visible texts
 * and saves a PNG of the window.
 */
package com.dordemex.driver

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.isRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dordemex.driver.data.Session
import com.dordemex.driver.stubs.StoreApiServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as a user would: the API replacement of stubs/ on 127.0.0.1, MainActivity under
 * Robolectric, an optional login (-Ddriver.email, -Ddriver.password), then prints the screen's
 * texts and writes it to target/start/screen.png. Run with `mvn -B -ntp test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {

    /**
     * An empty compose rule starts no activity itself; it attaches to the compose content of the
     * activity that ActivityScenario launches.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        // The driver.seed property can select another seed file; the default path is relative to
        // the working directory.
        val server = StoreApiServer(File(System.getProperty("driver.seed", "stubs/seed.json")))
        // This must run before launch, otherwise the activity would start against the previously
        // stored base URL.
        Session(ApplicationProvider.getApplicationContext()).baseUrl = server.start()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
        val email = System.getProperty("driver.email")
        if (email != null) {
            compose.onAllNodesWithText("E-mail")[0].performTextInput(email)
            compose.onAllNodesWithText("Senha")[0].performTextInput(System.getProperty("driver.password", ""))
            compose.onAllNodesWithText("Entrar")[0].performClick()
            // Login counts as finished once no node shows "Entrar". A login that fails and leaves
            // the button on screen makes waitUntil time out after 10 seconds and fail the run.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Entrar").fetchSemanticsNodes().isEmpty() }
            printScreen()
            // O onboarding de permissões vem uma vez; "Fazer isso depois" leva à tela principal.
            if (compose.onAllNodesWithText("Fazer isso depois").fetchSemanticsNodes().isNotEmpty()) {
                compose.onAllNodesWithText("Fazer isso depois")[0].performClick()
                compose.waitForIdle()
            }
        }
        printScreen()
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            // The bitmap has the decor view's current size. The NATIVE graphics mode on the class
            // is what lets the draw call produce real pixels here.
            val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bmp))
            // mkdirs creates target/start on the first run, and any existing screen.png is
            // overwritten.
            val out = File("target/start/screen.png").apply { parentFile?.mkdirs() }
            out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen written to ${out.absolutePath}")
        }
        server.shutdown()
    }

    /**
     * Walks every root's semantics tree depth-first. Plain text is printed as-is and editable
     * field contents appear in brackets, so typed input stands apart from labels.
     */
    private fun printScreen() {
        println("----- screen -----")
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { root ->
            fun walk(node: androidx.compose.ui.semantics.SemanticsNode) {
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
                node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("[${it.text}]") }
                node.children.forEach { walk(it) }
            }
            walk(root)
        }
    }
}
