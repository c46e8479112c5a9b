package com.dordemex.driver.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/**
 * Reset is quicker than the settle return: 160 ms against 220 ms.
 */
private const val SWIPE_RESET_MS = 160

/** Duração do retorno ao centro quando o swipe não decide. */
internal const val SWIPE_SETTLE_MS = 220

/** Duração da saída do cartão após a decisão. */
internal const val SWIPE_COMMIT_MS = 110

internal class SwipeableCardReset(
  private val offsetX: Animatable<Float, AnimationVector1D>,
) {
  /**
   * Suspends until the card is back at zero.
   */
  suspend operator fun invoke() {
    offsetX.animateTo(0f, tween(durationMillis = SWIPE_RESET_MS))
  }
}
