/*
 * Builds the bottom part of a delivery stop's sheet, where the driver confirms the stop's pending
 * orders with either one PIN per order or a single customer signature. rememberFinishStopState
 * keeps one FinishStopState per stop. FinishStopForm writes into it: the chosen mode, the typed
 * codes, the signature canvas size and the errors. FinishStopDecision reads the same state to
 * enable the swipe and build the deliveries. It then hands the per-order results back to the
 * state, which decides whether onFinished runs, so both composables must receive the same state
 * instance.
 */
package com.dordemex.driver.ui.components

import android.os.Build
import android.view.HapticFeedbackConstants
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dordemex.driver.R
import com.dordemex.driver.data.DriverOrder
import com.dordemex.driver.ui.theme.success
import com.dordemex.driver.ui.theme.successSoft
import java.io.File

/**
 * The state is keyed on the stop key and the list of order ids, so a different stop or order set
 * gets a fresh state. A change in pendingIds alone keeps the old state, because pendingIds is not
 * a key.
 */
@Composable
fun rememberFinishStopState(stop: Stop, pendingIds: Set<Long> = emptySet()) =
    remember(stop.key, stop.orders.map { it.id }) { FinishStopState(stop.orders, pendingIds) }

/**
 * Decisão de finalização (rodapé do sheet): confirma por swipe a assinatura ou os PINs
 * dos pedidos pendentes de uma vez.
 */
@Composable
fun FinishStopDecision(
    state: FinishStopState,
    busy: Boolean,
    haptics: Boolean,
    onDeliverAll: (
        deliveries: List<Pair<DriverOrder, String>>,
        signatureFile: File?,
        onResults: (Map<Long, String?>) -> Unit,
    ) -> Unit,
    onFinished: () -> Unit,
) {
    val view = LocalView.current
    val context = LocalContext.current
    val pending = state.pending
    // Signature mode wins regardless of count; otherwise, for example, 3 pending orders in PIN
    // mode give "Confirmar 3 entregas" and 1 gives "Confirmar entrega".
    val swipeLabel = when {
        state.useSignature -> "Confirmar por assinatura"
        pending.size > 1 -> "Confirmar ${pending.size} entregas"
        else -> "Confirmar entrega"
    }
    SwipeDecision(
        acceptLabel = swipeLabel,
        thumbIcon = R.drawable.ic_check_circle, busy = busy, enabled = state.ready && !busy,
        hint = when {
            // In signature mode the hint depends only on whether there is ink, while in PIN mode
            // it depends on allFilled; the swipe itself is gated separately by state.ready.
            state.useSignature -> if (!state.signature.hasInk) "Peça a assinatura do cliente" else "Arraste pra confirmar ▸"
            state.allFilled -> "Arraste pra confirmar ▸"
            else -> "Digite os PINs pra liberar"
        },
        onAccept = {
            fun dispatch(file: File?) {
                // Only pending orders are sent. With a signature file, every order carries an
                // empty code; without one, an order missing from codes is sent with "".
                val deliveries = pending.map { order ->
                    order to (if (file == null) (state.codes[order.id] ?: "") else "")
                }
                // The results map is keyed by order id, and the haptic check below treats a null
                // value as a confirmed order.
                onDeliverAll(deliveries, file) { res ->
                    // Algum pedido confirmado sem erro → vibração de confirmação.
                    if (haptics && res.values.any { it == null }) {
                        // HapticFeedbackConstants.CONFIRM exists only from API 30 (R), so older
                        // devices fall back to VIRTUAL_KEY.
                        view.performHapticFeedback(
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) HapticFeedbackConstants.CONFIRM
                            else HapticFeedbackConstants.VIRTUAL_KEY,
                        )
                    }
                    // onFinished runs only when applyResult returns true, so a partly failed batch
                    // keeps the sheet open with the returned results applied.
                    if (state.applyResult(res)) onFinished()
                }
            }
            if (state.useSignature) {
                // Exporta a assinatura e envia. Erro inline, se houver, fica no painel do sheet.
                state.signature.exportPng(context.cacheDir, state.sigSize)?.let { dispatch(it) }
            } else {
                // PIN mode sends no file. In the signature branch above, a null from exportPng
                // means nothing is dispatched and the swipe simply returns.
                dispatch(null)
            }
        },
    )
}

/**
 * Escolha de modo (PINs ↔ assinatura) + conteúdo do modo escolhido.
 * Assinatura confirma a parada INTEIRA de uma vez.
 */
@Composable
fun FinishStopForm(
    state: FinishStopState,
    stop: Stop,
    busy: Boolean,
    modifier: Modifier = Modifier,
) {
    val orders = stop.orders
    val pending = state.pending
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("COMO CONFIRMAR", fontSize = 10.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.ExtraBold,
            letterSpacing = 0.8.sp)
        Row(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f))
                .padding(4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The chip reads "PINs" for stops with more than one order, and both chips are
            // disabled while busy.
            FinishModeChip(
                label = if (orders.size > 1) "PINs" else "PIN",
                selected = !state.useSignature, enabled = !busy, modifier = Modifier.weight(1f),
                onClick = { state.useSignature = false; state.errors.clear() },
            )
            FinishModeChip(
                label = "Assinatura",
                selected = state.useSignature, enabled = !busy, modifier = Modifier.weight(1f),
                onClick = { state.useSignature = true; state.errors.clear() },
            )
        }
        Text(
            when {
                state.useSignature -> "O cliente assina uma vez e confirma a parada inteira."
                orders.size > 1 -> "Digite o PIN de cada pedido antes de confirmar."
                else -> "Digite o PIN do cliente para confirmar."
            },
            fontSize = 11.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        if (state.useSignature) {
            // The size reported here is stored in sigSize, which exportPng receives when the swipe
            // is accepted.
            SignatureBox(signature = state.signature, onSize = { state.sigSize = it })
            // Because a signature confirms the whole stop, only the first stored error is shown
            // rather than one per order.
            state.errors.values.firstOrNull()?.let {
                Text(it, color = MaterialTheme.colorScheme.error,
                    fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        orders.forEach { order ->
            val completed = order.id in state.done
            // A single-order stop shows no summary row until that order is completed; multi-order
            // stops always list each order.
            if (orders.size > 1 || completed) {
                Row(
                    Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(
                            if (completed) successSoft
                            else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f),
                        )
                        .padding(horizontal = 12.dp, vertical = 9.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        // A missing order number falls back to "#" plus the id, and a missing
                        // customer name falls back to "Cliente".
                        Text(
                            "${order.number ?: "#${order.id}"} · ${order.customerName ?: "Cliente"}",
                            fontWeight = FontWeight.Bold,
                            fontSize = 12.sp,
                            maxLines = 1,
                        )
                        // Any payment status other than "paid", including null, shows the amount
                        // to collect with its payment label.
                        Text(
                            if (order.paymentStatus != "paid") "Cobrar ${money(order.total)} · ${payLabel(order)}"
                            else "Pago · pronto para entregar",
                            fontSize = 10.5.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    if (completed) {
                        Icon(painterResource(R.drawable.ic_check_circle), null, Modifier.size(20.dp), tint = success)
                    }
                }
            }
            // PIN fields appear only for orders not yet in done, and never in signature mode.
            if (!completed && !state.useSignature) {
                // Input keeps digits only and at most four, so typing "12a345" stores "1234". Any
                // edit also removes that order's error.
                OutlinedTextField(
                    value = state.codes[order.id] ?: "",
                    onValueChange = { state.codes[order.id] = it.filter(Char::isDigit).take(4); state.errors.remove(order.id) },
                    enabled = !busy, singleLine = true, modifier = Modifier.fillMaxWidth(),
                    label = { Text(if (orders.size > 1) "PIN · ${order.number ?: "#${order.id}"}" else "PIN de 4 dígitos") },
                    isError = state.errors[order.id] != null,
                    textStyle = TextStyle(
                        fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 8.sp,
                        textAlign = TextAlign.Center,
                    ),
                    shape = RoundedCornerShape(14.dp),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                )
                // Each PIN field shows its own error beneath it, and the field is marked as an
                // error while that entry exists.
                state.errors[order.id]?.let {
                    Text(it, color = MaterialTheme.colorScheme.error,
                        fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

/**
 * The selected chip gets the surface background and primary-colored text; the unselected chip is
 * transparent. Clicks are ignored when enabled is false.
 */
@Composable
private fun FinishModeChip(
    label: String, selected: Boolean, enabled: Boolean,
    modifier: Modifier = Modifier, onClick: () -> Unit,
) {
    Column(
        modifier.clip(RoundedCornerShape(11.dp))
            .background(if (selected) MaterialTheme.colorScheme.surface else Color.Transparent)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(label, color = if (selected) MaterialTheme.colorScheme.primary
            else MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
    }
}
