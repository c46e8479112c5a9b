package com.dordemex.driver

import android.content.Context
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.dordemex.driver.data.DriverApi
import com.dordemex.driver.data.LoginRequest
import com.dordemex.driver.data.Session
import com.dordemex.driver.stubs.StoreApiServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

/** Starts the API stand-in of stubs/ on 127.0.0.1 and points the app's API setting at it. */
class StubApi(private val seed: File = File("stubs/seed.json")) : ExternalResource() {
    lateinit var server: StoreApiServer
    lateinit var url: String
    val context: Context get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        // The factory keeps the first test's Application in a static: each test needs its own.
        ViewModelProvider.AndroidViewModelFactory::class.java
            .getDeclaredField("_instance").run { isAccessible = true; set(null, null) }
        server = StoreApiServer(seed)
        url = server.start()
        Session(context).baseUrl = url
    }

    override fun after() = server.shutdown()

    /** Logs in through the API as the login screen does; the permissions onboarding counts as done. */
    fun loginAs(email: String, password: String = "senha123"): String {
        val token = runBlocking { DriverApi.create(url).login(LoginRequest(email, password)).body()!!.token!! }
        Session(context).apply { this.token = token; permsOnboarded = true }
        return token
    }
}
