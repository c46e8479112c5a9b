/*
 * Provides two drag-to-decide controls that share one pattern: an Animatable horizontal offset
 * that drag events snap within a bounded range, a flag that locks the gesture once a decision
 * fires, and an effect that clears the flag and recentres. Releasing past a threshold runs the
 * matching callback once; releasing short of it, or cancelling, springs the offset back to zero.
 * SwipeDecision moves a round thumb along a pill-shaped track, while SwipeableCard slides
 * arbitrary content over green and red backgrounds. In both, tints and label visibility are
 * recomputed from the current offset on each recomposition, so drawing follows the drag without
 * extra state.
 */
package com.dordemex.driver.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dordemex.driver.R
import com.dordemex.driver.ui.theme.danger
import com.dordemex.driver.ui.theme.success
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * Trilho de deslize para decidir: o polegar arrastado além do limiar
 * dispara [onAccept] (para a direita) ou, no modo duplo, [onReject]
 * (para a esquerda); soltar antes do limiar recolhe o polegar.
 *
 * @param rejectLabel nula → só aceitar.
 * @param busy mostra progresso no polegar e trava o gesto.
 * @param enabled falso trava o gesto.
 * @param resetKey ao mudar, reposiciona o polegar.
 * @param hint rótulo central do modo único.
 */
@Composable
fun SwipeDecision(
    acceptLabel: String,
    modifier: Modifier = Modifier,
    rejectLabel: String? = null,
    thumbIcon: Int = R.drawable.ic_two_wheeler,
    busy: Boolean = false,
    enabled: Boolean = true,
    resetKey: Any = Unit,
    hint: String? = null,
    onAccept: () -> Unit = {},
    onReject: () -> Unit = {},
) {
    // Thumb diameter and inner padding; both feed the pixel travel range below and the left
    // padding of the single-mode label.
    val thumb = 56.dp
    val pad = 4.dp
    // Dual mode depends only on whether rejectLabel is non-null; hint is read only in single mode.
    val dual = rejectLabel != null

    // Thumb offset in pixels, positive toward accept; in dual mode it is measured from the track
    // centre, in single mode from the resting spot at the left.
    val offsetX = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    // True once a callback has fired; it blocks further drag and release handling until the effect
    // below clears it.
    var slid by remember { mutableStateOf(false) }
    // The gesture below outlives a recomposition, so it calls the latest callbacks through these.
    val currentOnAccept by rememberUpdatedState(onAccept)
    val currentOnReject by rememberUpdatedState(onReject)

    // Runs when busy, enabled or resetKey changes, but resets only when idle and enabled. While
    // busy stays true after a decision, the thumb stays where it was released and slid stays true;
    // changing resetKey while busy does nothing.
    LaunchedEffect(busy, enabled, resetKey) {
        if (!busy && enabled) {
            slid = false
            offsetX.snapTo(0f)
        }
    }

    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .height(64.dp)
            .clip(CircleShape)
            .background(
                if (enabled) MaterialTheme.colorScheme.surfaceVariant
                else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f),
            ),
    ) {
        // The track width comes from the measured constraints, so the travel range scales with the
        // actual layout.
        val trackPx = constraints.maxWidth.toFloat()
        val thumbPx = with(LocalDensity.current) { thumb.toPx() }
        val padPx = with(LocalDensity.current) { pad.toPx() }
        // Example at density 1 with a 360 px track: dual mode gives (360-56)/2-4 = 148 px each
        // way; single mode gives 360-56-8 = 296 px to the right.
        val maxOffset = if (dual) (trackPx - thumbPx) / 2f - padPx
        else trackPx - thumbPx - padPx * 2f
        // A release needs 72% of the travel: 106.56 px in the dual example, 213.12 px in the
        // single one.
        val threshold = maxOffset * 0.72f

        // Progress fractions clamped to 0..1 drive every tint below; in single mode reject is
        // forced to 0.
        val accept = (offsetX.value / maxOffset).coerceIn(0f, 1f)
        val reject = if (dual) (-offsetX.value / maxOffset).coerceIn(0f, 1f) else 0f

        // Preenchimento progressivo conforme o polegar é arrastado.
        if (accept > 0.02f) {
            // Alpha runs from 0.06 up to 0.30 at full travel; below 2% progress no layer is drawn
            // at all.
            Box(
                Modifier
                    .matchParentSize()
                    .clip(CircleShape)
                    .background(success.copy(alpha = 0.06f + accept * 0.24f)),
            )
        }
        // Mirror of the green layer for leftward travel, reachable only in dual mode.
        if (reject > 0.02f) {
            Box(
                Modifier
                    .matchParentSize()
                    .clip(CircleShape)
                    .background(danger.copy(alpha = 0.06f + reject * 0.24f)),
            )
        }

        // Labels start from this muted colour and blend toward green or red as the matching
        // progress grows.
        val muted = MaterialTheme.colorScheme.onSurfaceVariant
        if (dual) {
            // The weighted reject label takes the remaining width and pushes the accept label to
            // the right edge.
            Row(
                Modifier
                    .matchParentSize()
                    .padding(horizontal = 18.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "◂ $rejectLabel",
                    modifier = Modifier.weight(1f),
                    color = lerp(muted, danger, reject),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
                // The gap equals the thumb width plus 12 dp, so neither label sits under the
                // centred thumb at rest.
                Spacer(Modifier.width(thumb + 12.dp))
                Text(
                    "$acceptLabel ▸",
                    color = if (enabled) lerp(muted, success, accept) else muted,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
            }
        } else {
            // Modo único: rótulo centralizado à direita da posição inicial
            // do polegar.
            Box(
                Modifier
                    .matchParentSize()
                    .padding(start = thumb + pad, end = 20.dp),
                contentAlignment = Alignment.Center,
            ) {
                // When hint is given, it replaces the accept label text.
                Text(
                    hint ?: "$acceptLabel ▸",
                    color = if (enabled) lerp(muted, success, accept) else muted,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                )
            }
        }

        // 0.72 matches the threshold ratio, so the thumb turns green or red exactly when releasing
        // would fire. The disabled state overrides both colours.
        val thumbColor = when {
            !enabled -> MaterialTheme.colorScheme.outline
            reject > 0.72f -> danger
            accept > 0.72f -> success
            else -> MaterialTheme.colorScheme.primary
        }

        // Dual mode anchors the thumb at the centre and shifts it by offsetX; single mode anchors
        // it at the left edge.
        Box(
            Modifier
                .align(if (dual) Alignment.Center else Alignment.CenterStart)
                .offset {
                    // Single mode adds padPx, so the thumb rests one pad inside the left edge;
                    // maxOffset leaves the same pad on the right.
                    IntOffset(
                        if (dual) offsetX.value.roundToInt()
                        else offsetX.value.roundToInt() + padPx.roundToInt(),
                        0,
                    )
                }
                .size(thumb)
                .clip(CircleShape)
                .background(thumbColor)
                // Soltar além do limiar decide; antes dele, o polegar
                // volta com mola. Travado, o arrasto não move o polegar.
                .pointerInput(busy, slid, enabled, dual, maxOffset) {
                    // These keys restart the detector whenever one changes, so the handlers see
                    // the current busy, slid, enabled and bounds. The callbacks are reached
                    // through the updated-state values instead.
                    detectDragGestures(
                        onDragEnd = {
                            when {
                                // While busy or after a decision, the release is ignored and the
                                // thumb stays put.
                                busy || slid -> {}
                                // When disabled, the thumb is sent back to rest if it was left off
                                // centre.
                                !enabled -> scope.launch {
                                    offsetX.animateTo(0f, spring(Spring.DampingRatioMediumBouncy))
                                }
                                // Rightward release past the threshold locks the control and
                                // leaves the thumb where it stopped.
                                offsetX.value >= threshold -> {
                                    slid = true
                                    currentOnAccept()
                                }
                                // Only dual mode can reach this branch, since the single-mode
                                // lower bound is 0; the dual example needs -106.56 px or less.
                                offsetX.value <= -threshold -> {
                                    slid = true
                                    currentOnReject()
                                }
                                else -> scope.launch {
                                    offsetX.animateTo(0f, spring(Spring.DampingRatioMediumBouncy))
                                }
                            }
                        },
                        onDragCancel = {
                            if (!busy && !slid) scope.launch {
                                // A cancelled drag springs back unless the control is already
                                // locked or busy.
                                offsetX.animateTo(0f, spring(Spring.DampingRatioMediumBouncy))
                            }
                        },
                        onDrag = { change, drag ->
                            if (busy || slid) return@detectDragGestures
                            change.consume()
                            if (!enabled) return@detectDragGestures
                            val left = if (dual) -maxOffset else 0f
                            scope.launch { offsetX.snapTo((offsetX.value + drag.x).coerceIn(left, maxOffset)) }
                        },
                    )
                },
            contentAlignment = Alignment.Center,
        ) {
            // While busy, the thumb shows a spinner instead of the icon.
            if (busy) {
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
            } else {
                Icon(
                    painterResource(thumbIcon),
                    contentDescription = null,
                    modifier = Modifier.size(26.dp),
                    tint = Color.White,
                )
            }
        }
    }
}

/**
 * Invólucro de deslize de card: arrastar revela, sob o conteúdo, o lado
 * verde (aceitar) e, com [rejectLabel], o vermelho (recusar); soltar após
 * o limiar dispara a ação, soltar antes volta ao centro.
 *
 * Uma vez disparado, o gesto fica travado até [enabled] mudar para
 * verdadeiro, o que zera o estado de disparado.
 */
@Composable
fun SwipeableCard(
    acceptLabel: String,
    rejectLabel: String?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onAccept: () -> Unit = {},
    onReject: () -> Unit = {},
    content: @Composable () -> Unit,
) {
    // Card offset in pixels; positive values slide the content right and reveal the green side.
    val offsetX = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    // Set when a decision fires; it makes every gesture handler below return early.
    var fired by remember { mutableStateOf(false) }
    // `fired` is cleared, and the card brought back to the centre, only when `enabled` becomes
    // true, or on entry if it already is. Keeping `enabled` true keeps the card locked after firing.
    LaunchedEffect(enabled) { if (enabled) { fired = false; SwipeableCardReset(offsetX)() } }

    // Uses the full available width, so the drag range scales with the card.
    BoxWithConstraints(modifier.fillMaxWidth()) {
        val widthPx = constraints.maxWidth.toFloat()
        // Arraste limitado a 42% da largura; limiar em 28%.
        val maxDrag = widthPx * 0.42f
        // Example with a 1000 px wide card: drag is clamped to ±420 px and fires at 280 px.
        val threshold = widthPx * 0.28f

        // Fractions are measured against the threshold, not maxDrag, so the sides reach full
        // opacity at 280 px in the example and stay there.
        val accept = (offsetX.value / threshold).coerceIn(0f, 1f)
        // Without a reject label, reject stays 0 and the red side is not drawn.
        val reject = if (rejectLabel != null) (-offsetX.value / threshold).coerceIn(0f, 1f) else 0f

        // Lados revelados sob o card.
        Row(
            Modifier
                .matchParentSize()
                .clip(RoundedCornerShape(14.dp)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // This box takes the left half in dual mode, or the whole width when it is the only
            // weighted child; alpha equals accept, so it is invisible at rest.
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .background(success.copy(alpha = accept)),
                contentAlignment = Alignment.CenterStart,
            ) {
                Row(
                    Modifier.padding(start = 18.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        painterResource(R.drawable.ic_check_circle),
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = Color.White.copy(alpha = accept),
                    )
                    // The label appears past 55% of the threshold, which is 154 px in the example.
                    if (accept > 0.55f) {
                        Text(
                            acceptLabel,
                            modifier = Modifier.padding(start = 6.dp),
                            color = Color.White,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
            // The red side fills the right half and uses the same fade rules as the green side.
            if (rejectLabel != null) {
                Box(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .background(danger.copy(alpha = reject)),
                    contentAlignment = Alignment.CenterEnd,
                ) {
                    Row(
                        Modifier.padding(end = 18.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The reject label uses the same 55% cut-off as the accept label.
                        if (reject > 0.55f) {
                            Text(
                                rejectLabel,
                                modifier = Modifier.padding(end = 6.dp),
                                color = Color.White,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                        Icon(
                            painterResource(R.drawable.ic_flag),
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = Color.White.copy(alpha = reject),
                        )
                    }
                }
            }
        }

        // A superfície rola sobre os lados.
        Box(
            Modifier
                .offset { IntOffset(offsetX.value.roundToInt(), 0) }
                .pointerInput(enabled, fired, rejectLabel, widthPx) {
                    // widthPx is a key, so maxDrag and threshold are recomputed when the width
                    // changes.
                    detectDragGestures(
                        onDragEnd = {
                            when {
                                // After a decision, the release is ignored and the card stays
                                // offset.
                                fired -> {}
                                // When disabled, the card is sent back to centre.
                                !enabled -> scope.launch {
                                    offsetX.animateTo(0f, spring(Spring.DampingRatioMediumBouncy))
                                }
                                // A rightward release past the threshold fires the accept callback
                                // once and leaves the card shifted.
                                offsetX.value >= threshold -> {
                                    fired = true
                                    onAccept()
                                }
                                // Negative offsets exist only when rejectLabel is present, because
                                // the left clamp is otherwise 0.
                                offsetX.value <= -threshold && rejectLabel != null -> {
                                    fired = true
                                    onReject()
                                }
                                else -> scope.launch {
                                    offsetX.animateTo(0f, spring(Spring.DampingRatioMediumBouncy))
                                }
                            }
                        },
                        onDragCancel = {
                            if (!fired) scope.launch {
                                offsetX.animateTo(0f, spring(Spring.DampingRatioMediumBouncy))
                            }
                        },
                        onDrag = { change, drag ->
                            if (fired) return@detectDragGestures
                            change.consume()
                            if (!enabled) return@detectDragGestures
                            val left = if (rejectLabel != null) -maxDrag else 0f
                            scope.launch {
                                // Each drag event launches a snap clamped to -420..420 px with a
                                // reject label, or 0..420 px without one, in the example.
                                offsetX.snapTo((offsetX.value + drag.x).coerceIn(left, maxDrag))
                            }
                        },
                    )
                },
            contentAlignment = Alignment.TopStart,
        ) {
            // The content is drawn inside the sliding box, on top of the coloured sides it
            // uncovers.
            content()
        }
    }
}
