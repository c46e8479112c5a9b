/*
 * Settles a released drag by animating dragY either to dismissPx and then calling onDismiss, or
 * back to 0.
 */
package com.dordemex.driver.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun settleDrag(
    dragY: Animatable<Float, AnimationVector1D>,
    dismissPx: Float,
    onDismiss: () -> Unit,
) {
    // The threshold is 40% of dismissPx; with 500 px, any offset above 200 dismisses.
    if (dragY.value > dismissPx * 0.4f) {
        dragY.animateTo(dismissPx, tween(160))
        onDismiss()
    } else {
        dragY.animateTo(0f, tween(200))
    }
}
