/*
 * Bottom sheet for the order whose id is ui.detailId, with one of three bodies: the stop-finishing
 * flow for orders in ui.mine, accept and reject for orders still on offer, or a read-only summary
 * otherwise. The order comes from ui.detail when its id matches, or else from the combined lists,
 * and a spinner shows until it is found. Two DisposableEffects tie the sheet's lifetime to the
 * view model's detail and to the view's keepScreenOn flag. The stop is captured once per id and
 * kept in local state, so orders delivered during a sync stay visible.
 */
package com.dordemex.driver.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dordemex.driver.R
import com.dordemex.driver.data.DriverOrder
import com.dordemex.driver.data.routeKey
import com.dordemex.driver.ui.DriverViewModel
import com.dordemex.driver.ui.components.FinishStopDecision
import com.dordemex.driver.ui.components.FinishStopForm
import com.dordemex.driver.ui.components.GradientButton
import com.dordemex.driver.ui.components.Stop
import com.dordemex.driver.ui.components.money
import com.dordemex.driver.ui.components.payLabel
import com.dordemex.driver.ui.components.rememberFinishStopState
import com.dordemex.driver.ui.theme.success
import com.dordemex.driver.ui.theme.successSoft

/**
 * Folha do pedido aberto (ui.detailId): finalizar a parada (pedidos meus), aceitar/recusar
 * (disponíveis) ou o resumo (histórico). Fechar limpa o detalhe.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrderSheet(vm: DriverViewModel) {
    val ui by vm.ui.collectAsState()
    // The View is needed because keepScreenOn is a property of the Android View.
    val view = LocalView.current
    // Sair da composição (fechar a folha) limpa o detalhe no view model.
    DisposableEffect(Unit) { ClearDetailOnSheetDispose(vm) }
    // The effect is keyed on ui.keepScreenOn, so it restarts when the flag changes. This code only
    // ever sets true; its dispose block, from KeepScreenOnDispose(view), runs before each restart
    // and when the sheet leaves composition.
    DisposableEffect(ui.keepScreenOn) {
        if (ui.keepScreenOn) view.keepScreenOn = true
        KeepScreenOnDispose(view)
    }

    val id = ui.detailId
    // ui.detail is used only when its id matches detailId, so a detail left over from a previous
    // order is never shown. Otherwise the lists are searched in order, mine first and history
    // last, and the first match wins.
    val order = ui.detail?.takeIf { it.id == id }
        ?: (ui.mine + ui.available + ui.returned + ui.offerQueue + ui.history).firstOrNull { it.id == id }
    // Dismissing the sheet clears the detail. skipPartiallyExpanded makes the sheet open fully in
    // one step.
    ModalBottomSheet(
        onDismissRequest = { vm.clearDetail() },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .navigationBarsPadding()
                .padding(bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // A parada fica fixa enquanto a folha está aberta: os pedidos entregues saem de ui.mine
            // no próximo sync, mas seguem na parada como concluídos.
            var stop by remember(id) { mutableStateOf<Stop?>(null) }
            // The stop is built once, the first time the order is found in ui.mine; after that the
            // non-null state blocks a rebuild. A null routeKey gives a stop with only this order.
            // Otherwise the stop holds every order of mine with the same key; for example, opening
            // order 5 that shares a key with order 7 gives a stop containing 5 and 7.
            if (stop == null && order != null && ui.mine.any { it.id == order.id }) {
                val key = order.routeKey()
                stop = Stop(key ?: "o${order.id}", ui.mine.filter { if (key == null) it.id == order.id else it.routeKey() == key })
            }
            when {
                // A spinner shows until the id is found in ui.detail or in one of the lists.
                order == null -> CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
                // The stop is checked before availability, so once it is captured the finishing
                // flow stays on screen even after the order leaves ui.mine. The !! is needed
                // because a delegated var cannot be smart-cast.
                stop != null -> MineContent(vm, order, stop!!)
                (ui.available + ui.returned + ui.offerQueue).any { it.id == order.id } -> {
                    OrderHeader(order)
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Each button runs its action and then closes the sheet. Both are tied to
                        // ui.actionBusy, so neither can be pressed again while an action is
                        // running.
                        OutlinedButton(
                            onClick = { vm.reject(order.id); vm.clearDetail() },
                            enabled = !ui.actionBusy, modifier = Modifier.weight(1f).height(52.dp),
                            shape = RoundedCornerShape(14.dp),
                        ) { Text("Recusar") }
                        GradientButton(
                            text = "Aceitar", modifier = Modifier.weight(1f), loading = ui.actionBusy,
                            iconRes = R.drawable.ic_check_circle,
                            onClick = { vm.accept(order.id); vm.clearDetail() },
                        )
                    }
                }
                else -> {
                    OrderHeader(order)
                    SummaryLine("Status", statusLabel(order.status))
                    // An ISO-style timestamp is cut to date plus hours and minutes: 'T' becomes a
                    // space and only the first 16 characters are kept, which drops seconds and any
                    // zone.
                    order.deliveredAt?.let { SummaryLine("Entregue em", it.replace('T', ' ').take(16)) }
                    SummaryLine("Sua taxa", money(order.driverFee))
                    SummaryLine("Cliente", order.customerName ?: "—")
                }
            }
        }
    }
}

/** Parada do pedido meu: os pedidos, a confirmação (PIN/assinatura) e o comprovante. */
@Composable
private fun MineContent(vm: DriverViewModel, order: DriverOrder, stop: Stop) {
    // Collects ui on its own, so loading, pendingSync and detail updates recompose this content
    // directly.
    val ui by vm.ui.collectAsState()
    val orders = stop.orders
    // GetContent returns null when the picker is cancelled, so nothing is uploaded then. The photo
    // is attached to the opened order only, not to every order in the stop.
    val proofLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) vm.uploadProof(order.id, uri)
    }

    Text(if (stop.isMulti) "Parada · ${orders.size} pedidos" else "Entrega",
        fontSize = 19.sp, fontWeight = FontWeight.ExtraBold)
    orders.forEach { o ->
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f))
                .padding(12.dp),
        ) {
            Text("${o.number ?: "#${o.id}"} · ${o.customerName ?: "Cliente"}", fontWeight = FontWeight.Bold, fontSize = 14.sp)
            o.customerAddress?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp) }
            // Any paymentStatus other than "paid", including null, shows the amount to collect
            // along with the payment method.
            Text(if (o.paymentStatus != "paid") "Cobrar ${money(o.total)} · ${payLabel(o)}" else "Pago",
                fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
    }
    // A single state object is shared by the form and the decision below, so both act on the same
    // input.
    val state = rememberFinishStopState(stop, ui.pendingSync)
    // Busy here follows ui.loading, not ui.actionBusy as in the offer branch.
    FinishStopForm(state, stop, busy = ui.loading)
    // The decision's finishing action goes to vm.deliverStop, and on finish the detail is cleared,
    // which closes the sheet.
    FinishStopDecision(
        state, busy = ui.loading, haptics = ui.haptics,
        onDeliverAll = vm::deliverStop,
        onFinished = { vm.clearDetail() },
    )
    // ui.detail is preferred for proofUrl, with the order passed in as a fallback, so a successful
    // upload can show the confirmation.
    if ((ui.detail ?: order).proofUrl != null) {
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(successSoft).padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(painterResource(R.drawable.ic_check_circle), null, Modifier.size(18.dp), tint = success)
            Spacer(Modifier.width(8.dp))
            Text("Comprovante enviado", color = success, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    }
    // The button is always shown, so a new photo can be picked even after a proof has been sent.
    OutlinedButton(
        onClick = { proofLauncher.launch("image/*") }, modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
    ) {
        Icon(painterResource(R.drawable.ic_photo_camera), null, Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text("Foto de comprovante")
    }
}

/** Número, loja, cliente e endereço. */
@Composable
private fun OrderHeader(order: DriverOrder) {
    // Used by the offer and summary branches. Missing number and name fall back as in the lists,
    // and a missing store or address is simply left out.
    Column {
        Text(order.number ?: "#${order.id}", fontSize = 19.sp, fontWeight = FontWeight.ExtraBold)
        order.storeName?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp) }
        Spacer(Modifier.height(6.dp))
        Text(order.customerName ?: "Cliente", fontWeight = FontWeight.Bold, fontSize = 14.sp)
        order.customerAddress?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp) }
        // The driver's fee comes first, then the payment method and the order total.
        Text("Taxa ${money(order.driverFee)} · ${payLabel(order)} · ${money(order.total)}", fontSize = 12.sp)
    }
}

/**
 * The label takes the remaining width and the value sits at the right edge.
 */
@Composable
private fun SummaryLine(label: String, value: String) {
    Row(Modifier.fillMaxWidth()) {
        Text(label, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        Text(value, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Both spellings of cancelled map to "Cancelado", and "completed" counts as delivered. Unknown
 * statuses are shown as raw text, and null shows a dash.
 */
private fun statusLabel(status: String?): String = when (status) {
    "delivered", "completed" -> "Entregue"
    "delivering" -> "Em entrega"
    "cancelled", "canceled" -> "Cancelado"
    null -> "—"
    else -> status
}
