/*
 * Pointer handler that lets a sheet be dragged down to close, writing the offset into the shared
 * dragY state. Dragging starts only when no action is busy, the scroll is at the top and the
 * finger has moved mostly downward past touch slop. On release the offset animates either to
 * dismissPx, after which onDismiss runs, or back to 0.
 */
package com.dordemex.driver.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChangeIgnoreConsumed

import com.dordemex.driver.ui.DriverViewModel

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Arrastar a folha pra baixo (com a rolagem no topo) fecha; nunca "expande". */
private class SheetDragGestureHandler(
    private val vm: DriverViewModel,
    private val scrollState: ScrollState,
    private val dismissPx: Float,
    private val scope: CoroutineScope,
    private val dragY: MutableFloatState,
    private val onDismiss: () -> Unit
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // The Initial pass sees events before child content does, so the scrolling content
            // cannot take the drag first.
            val down = awaitFirstDown(pass = PointerEventPass.Initial)
            var dragAccX = 0f
            var dragAccY = 0f
            var dragging = false
            do {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                val tracked = event.changes.firstOrNull { it.id == down.id }
                // The gesture ends when the first pointer lifts or disappears.
                if (tracked == null || !tracked.pressed) break
                // Movement is counted even if something else already consumed it.
                val delta = tracked.positionChangeIgnoreConsumed()
                dragAccX += delta.x
                dragAccY += delta.y
                if (!dragging &&
                    !vm.ui.value.actionBusy &&
                    scrollState.value == 0 &&
                    dragAccY > viewConfiguration.touchSlop &&
                    abs(dragAccY) > abs(dragAccX) * 1.15f
                ) {
                    dragging = true
                }
                if (dragging) {
                    // Consuming the change keeps the scroll content from also moving while the
                    // sheet follows the finger.
                    tracked.consume()
                    dragY.floatValue = (dragY.floatValue + delta.y)
                        .coerceIn(0f, dismissPx)
                }
            } while (true)

            if (dragging) {
                // The value is captured at release so the animation starts from where the finger
                // let go.
                val fromY = dragY.floatValue
                scope.launch {
                    // Passou de ~1/3 da distância: completa o fechamento; senão volta ao topo.
                    val shouldDismiss = fromY >= dismissPx * 0.34f
                    val targetY = if (shouldDismiss) dismissPx else 0f
                    val dragAnim = Animatable(fromY)
                    dragAnim.animateTo(
                        targetY,
                        animationSpec = tween(
                            durationMillis = if (targetY > 0f) 170 else 220
                        )
                    ) {
                        dragY.floatValue = value
                    }
                    // onDismiss runs only after the closing animation has finished.
                    if (targetY > 0f) onDismiss()
                }
            }
        }
    }
}
