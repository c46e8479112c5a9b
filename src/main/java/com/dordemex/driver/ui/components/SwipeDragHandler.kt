/*
 * Turns horizontal drags into a card offset and, on release, accepts, rejects or springs the card
 * back. The shared fired flag is checked before listening, so a card that already triggered
 * ignores new gestures. Offsets change only in coroutines launched on the given scope, while
 * onAccept or onReject runs at once, without waiting for the animation.
 */
package com.dordemex.driver.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

internal class SwipeDragHandler(
    private val enabled: Boolean,
    private val rejectLabel: String?,
    private val maxDrag: Float,
    private val fired: MutableState<Boolean>,
    private val offsetX: Animatable<Float, AnimationVector1D>,
    private val threshold: Float,
    private val scope: CoroutineScope,
    private val onAccept: () -> Unit,
    private val onReject: () -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        if (!enabled || fired.value) return
        // Leftward movement is allowed only when a reject label exists: with maxDrag 300 the range
        // is -300..300, otherwise 0..300.
        val minX = if (rejectLabel != null) -maxDrag else 0f
        // Sums absolute deltas, so back-and-forth jiggle also counts toward the slop.
        var totalDrag = 0f
        detectHorizontalDragGestures(
            onDragStart = { totalDrag = 0f },
            onHorizontalDrag = { change, dragAmount ->
                totalDrag += abs(dragAmount)
                // Only start moving the card once the accumulated drag passes a small slop distance
                if (totalDrag > 14f) {
                    change.consume()
                    scope.launch {
                        offsetX.snapTo((offsetX.value + dragAmount).coerceIn(minX, maxDrag))
                    }
                }
            },
            onDragEnd = {
                when {
                    // fired is set before the callback, so later runs of this handler return
                    // early.
                    offsetX.value >= threshold -> {
                        fired.value = true
                        scope.launch { animateSwipeAccept(offsetX) }
                        onAccept()
                    }
                    // Reachable only when minX permits negative offsets down to -threshold.
                    offsetX.value <= -threshold -> {
                        fired.value = true
                        scope.launch { offsetX.animateTo(0f, tween(160)) }
                        onReject()
                    }
                    else -> scope.launch { offsetX.animateTo(0f, tween(180)) }
                }
            },
            onDragCancel = {
                scope.launch { offsetX.animateTo(0f, tween(180)) }
            },
        )
    }
}
