/*
 * Lets a dialog follow a vertical drag by moving dragY before the inner content scrolls. An upward
 * scroll first pulls dragY back toward 0, and a downward scroll while the content is at its top
 * pushes dragY toward dismissPx. onPreScroll returns the consumed amount right away, and launched
 * coroutines apply the matching snap. While busy, nothing is consumed, so the content scrolls
 * normally.
 */
package com.dordemex.driver.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.ScrollState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Arrastar para baixo com o conteúdo no topo desloca o diálogo (dragY); arrastar para cima recolhe esse deslocamento antes de rolar o conteúdo. */
internal class PullDownConnection(
    private val busy: Boolean,
    private val dragY: Animatable<Float, AnimationVector1D>,
    private val scope: CoroutineScope,
    private val scrollState: ScrollState,
    private val dismissPx: Float,
) : NestedScrollConnection {
    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        if (busy) return Offset.Zero
        val dy = available.y
        return when {
            dy < 0f && dragY.value > 0f -> {
                // For example, dy = -30 with dragY at 20 gives consumed = -20, so the remaining
                // -10 goes on to scroll the content.
                val consumed = maxOf(dy, -dragY.value)
                scope.launch {
                    // stop halts any running settle animation, so the snap is not overridden by
                    // it.
                    dragY.stop()
                    // dragY.value is read again inside the coroutine, so consumed is added to
                    // whatever value it holds when this runs.
                    dragY.snapTo(dragY.value + consumed)
                }
                Offset(0f, consumed)
            }
            // scrollState.value == 0 means the content is at its top, so the pull moves the dialog
            // instead.
            dy > 0f && scrollState.value == 0 && dragY.value < dismissPx -> {
                // For example, dy = 50, dragY = 100 and dismissPx = 120 give consumed = 20, which
                // caps dragY at dismissPx.
                val consumed = minOf(dy, dismissPx - dragY.value)
                scope.launch {
                    dragY.stop()
                    dragY.snapTo(dragY.value + consumed)
                }
                Offset(0f, consumed)
            }
            else -> Offset.Zero
        }
    }
}
