/*
 * Collects app events and sets the shared forceUpdate state to true on RequireUpdate; other events
 * are ignored, and the flag is never reset here.
 */
package com.dordemex.driver

import androidx.compose.runtime.MutableState
import com.dordemex.driver.ui.AppEvent
import kotlinx.coroutines.flow.FlowCollector

internal class RequireUpdateCollector(
  private val forceUpdate: MutableState<Boolean>,
) : FlowCollector<AppEvent> {
  override suspend fun emit(value: AppEvent) {
    if (value == AppEvent.RequireUpdate) {
      forceUpdate.value = true
    }
  }
}
