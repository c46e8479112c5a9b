/*
 * Hosts the driver app's Compose UI. On creation it registers the tracking service's notification
 * channels and reads an order id from the launch intent into a state flow. It also picks a light
 * or dark theme from the view model's setting or the local hour. Later intents go through the same
 * reader, so the flow passed to DriverApp holds the latest positive order id received.
 */
package com.dordemex.driver

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dordemex.driver.service.TrackingService
import com.dordemex.driver.ui.DriverViewModel
import com.dordemex.driver.ui.theme.DordeMexDriverTheme
import java.util.Calendar
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow

class MainActivity : ComponentActivity() {

  /**
   * Starts at 0, meaning no order; only positive ids read from intents replace it.
   */
  private val deepLinkOrder = MutableStateFlow(0L)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    TrackingService.createChannels(this)
    enableEdgeToEdge()
    readDeepLink(intent)?.let { deepLinkOrder.value = it }
    setContent {
      val vm: DriverViewModel = viewModel()
      val ui by vm.ui.collectAsState()
      // Hora local muda com o tempo: reavalia o modo automático a cada minuto.
      val hour by produceState(initialValue = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
        while (true) {
          value = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
          delay(60_000)
        }
      }
      // Any mode other than "light" or "dark" follows the clock: hour 5 or 20 gives dark, and hour
      // 12 gives light.
      val isDark = when (ui.themeMode) {
        "light" -> false
        "dark" -> true
        else -> hour < 6 || hour >= 18
      }
      DordeMexDriverTheme(darkTheme = isDark) { DriverApp(vm, deepLinkOrder) }
    }
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    setIntent(intent)
    readDeepLink(intent)?.let { deepLinkOrder.value = it }
  }

  /**
   * A missing extra, zero or a negative value gives null, so the flow keeps its previous value.
   */
  private fun readDeepLink(intent: Intent): Long? =
    intent.getLongExtra("open_order_id", 0L).takeIf { it > 0 }
}
