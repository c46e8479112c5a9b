/*
 * Turns horizontal drags into an accept or reject decision by moving a shared offset and judging
 * it on release. Each drag delta is snapped onto offsetX. On drag end, an offset at or past
 * threshold on either side marks fired, slides the card to that edge and only then calls the
 * matching callback; otherwise the card settles back to zero.
 */
package com.dordemex.driver.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ====================================================================
// Motor de gesto do cartão de pedido
// ====================================================================
// Separa a física de decisão do componente: threshold (distância para
// decidir) e o acompanhamento do arrasto horizontal.

internal suspend fun PointerInputScope.swipeDecisionGestures(
  busy: Boolean,
  enabled: Boolean,
  dual: Boolean,
  maxOffset: Float,
  fired: MutableState<Boolean>,
  offsetX: Animatable<Float, AnimationVector1D>,
  threshold: Float,
  scope: CoroutineScope,
  onAccept: () -> Unit,
  onReject: () -> Unit,
) {
  // Checked once per call, so setting fired does not end a drag loop already running; only a later
  // call skips listening.
  if (!busy && !fired.value && enabled) {
    // Sem modo duplo o cartão só pode ser arrastado para a direita.
    val leftLimit = if (dual) -maxOffset else 0f
    detectHorizontalDragGestures(
      onDragEnd = {
        if (offsetX.value >= threshold) {
          fired.value = true
          scope.launch {
            offsetX.animateTo(maxOffset, tween(durationMillis = SWIPE_COMMIT_MS))
            onAccept()
          }
        } else if (offsetX.value <= -threshold) {
          fired.value = true
          scope.launch {
            offsetX.animateTo(-maxOffset, tween(durationMillis = SWIPE_COMMIT_MS))
            onReject()
          }
        } else {
          // Reached when the offset is short of threshold on both sides, including an offset of
          // zero.
          scope.launch {
            offsetX.animateTo(0f, tween(durationMillis = SWIPE_SETTLE_MS))
          }
        }
      },
      onDragCancel = {
        scope.launch {
          offsetX.animateTo(0f, tween(durationMillis = SWIPE_SETTLE_MS))
        }
      },
    ) { change, dragAmount ->
      change.consume()
      scope.launch {
        // Clamps to the allowed range; for example, without dual mode, with maxOffset 300, an
        // offset of 10 and a drag of -40 give -30, which is stored as 0.
        offsetX.snapTo((offsetX.value + dragAmount).coerceIn(leftLimit, maxOffset))
      }
    }
  }
}
