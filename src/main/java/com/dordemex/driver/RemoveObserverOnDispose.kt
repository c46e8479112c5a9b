/*
 * Compose DisposableEffect result that detaches the given observer from the owner's lifecycle when
 * the effect leaves composition.
 */
package com.dordemex.driver

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class RemoveObserverOnDispose(
  private val lifecycleOwner: LifecycleOwner,
  private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
  override fun dispose() {
    lifecycleOwner.lifecycle.removeObserver(observer)
  }
}
