/*
 * Builds the driver's home feed from the view model's ui state: the head of the offer queue, a
 * merged list of available and returned orders, and the driver's own orders grouped into stops by
 * stopsOf. The three lists are derived again from the collected state on every recomposition. The
 * LazyColumn then shows, in order, the header, an offline banner, the offer card, the available
 * cards and the stop cards, with an empty state only when all three lists are empty. Every user
 * action goes straight back to the view model: accept, reject, acceptAll, openOrder, refreshAll or
 * logout.
 */
package com.dordemex.driver.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dordemex.driver.R
import com.dordemex.driver.data.DriverOrder
import com.dordemex.driver.data.routeKey
import com.dordemex.driver.ui.DriverViewModel
import com.dordemex.driver.ui.components.AppCard
import com.dordemex.driver.ui.components.EmptyState
import com.dordemex.driver.ui.components.Stop
import com.dordemex.driver.ui.components.SwipeDecision
import com.dordemex.driver.ui.components.SwipeableCard
import com.dordemex.driver.ui.components.money
import com.dordemex.driver.ui.components.payLabel
import com.dordemex.driver.ui.theme.success
import com.dordemex.driver.ui.theme.warning
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Minhas entregas agrupadas em paradas pelo cliente/endereço; sem chave, o pedido fica sozinho. */
internal fun stopsOf(mine: List<DriverOrder>): List<Stop> =
    mine.groupBy { it.routeKey() ?: "o${it.id}" }.map { (key, orders) -> Stop(key, orders) }

/** Início: oferta da vez, pedidos disponíveis e minhas entregas. */
@Composable
fun HomeScreen(vm: DriverViewModel) {
    // collectAsState triggers a recomposition on every ui emission, so the derived values below
    // are recomputed each time.
    val ui by vm.ui.collectAsState()
    // Only the head of the queue is shown. Later offers appear once an earlier one is no longer
    // first in the queue.
    val offer = ui.offerQueue.firstOrNull()
    // Returned orders join the available ones. distinctBy keeps the first copy of each id, so an
    // order in both lists appears once, as its available copy. The current offer is then removed
    // so it is not shown twice. For example, available [1,2], returned [2,3] and offer 3 give
    // [1,2].
    val available = (ui.available + ui.returned).distinctBy { it.id }.filter { it.id != offer?.id }
    // Stops are grouped by routeKey. An order without a key becomes its own stop, keyed as "o"
    // plus its id.
    val stops = stopsOf(ui.mine)

    // Every item has a stable string key, and the "a" and "s" prefixes keep an order id from
    // clashing with a stop key. This lets items keep their state when the lists reorder.
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item("header") {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Olá, ${ui.driverName ?: "entregador"}", fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                    // The tenant and store names are joined with " · ". distinct drops the repeat
                    // when both are the same, and the line is left out when both are null.
                    listOfNotNull(ui.tenantName, ui.store?.name).distinct().takeIf { it.isNotEmpty() }?.let {
                        Text(it.joinToString(" · "), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                    }
                }
                // Disabled while a refresh is running, so the driver cannot start overlapping
                // manual refreshes.
                TextButton(onClick = { vm.refreshAll(true) }, enabled = !ui.refreshing) { Text("Atualizar") }
                TextButton(onClick = { vm.logout() }) { Text("Sair") }
            }
        }
        if (ui.isOffline) {
            item("offline") {
                // lastSyncAt is read as epoch milliseconds. A value of 0 means there has been no
                // sync, and the time suffix is left out.
                val at = if (ui.lastSyncAt > 0) " — mostrando dados de " +
                    SimpleDateFormat("HH:mm", Locale("pt", "BR")).format(Date(ui.lastSyncAt)) else ""
                Text("Sem conexão$at",
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                        .background(warning.copy(alpha = 0.15f)).padding(12.dp),
                    color = warning, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
        if (offer != null) {
            item("offer") {
                AppCard {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text("NOVO PEDIDO", color = MaterialTheme.colorScheme.primary, fontSize = 10.sp,
                            fontWeight = FontWeight.ExtraBold, letterSpacing = 1.sp)
                        OrderInfo(offer)
                        // Actions are disabled through busy while any action runs. resetKey
                        // changes whenever a different offer reaches the head of the queue.
                        SwipeDecision(
                            acceptLabel = "Aceitar", rejectLabel = "Recusar",
                            busy = ui.actionBusy, resetKey = offer.id,
                            onAccept = { vm.accept(offer.id) }, onReject = { vm.reject(offer.id) },
                        )
                    }
                }
            }
        }
        if (available.isNotEmpty()) {
            item("available-title") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    SectionTitle("Disponíveis", Modifier.weight(1f))
                    if (ui.available.size >= 2) {
                        TextButton(onClick = { vm.acceptAll() }, enabled = !ui.actionBusy) {
                            Text("Aceitar todos (${ui.available.size})")
                        }
                    }
                }
            }
            // Each available order can be swiped to accept or reject, and swiping is disabled
            // while an action is busy.
            items(available, key = { "a${it.id}" }) { order ->
                SwipeableCard(
                    acceptLabel = "Aceitar", rejectLabel = "Recusar", enabled = !ui.actionBusy,
                    onAccept = { vm.accept(order.id) }, onReject = { vm.reject(order.id) },
                ) {
                    // Tapping the card body opens the order's details; swipe gestures are handled
                    // by the surrounding SwipeableCard.
                    AppCard(Modifier.clickable { vm.openOrder(order.id) }) {
                        Column(Modifier.padding(14.dp)) { OrderInfo(order) }
                    }
                }
            }
        }
        if (stops.isNotEmpty()) {
            item("mine-title") { SectionTitle("Minhas entregas") }
            items(stops, key = { "s${it.key}" }) { stop ->
                val first = stop.representative
                // A stop opens through its representative order. That order also supplies the name
                // and address shown on the card, while the fee shown is the stop's total.
                AppCard(Modifier.clickable { vm.openOrder(first.id) }) {
                    Column(Modifier.padding(14.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(first.customerName ?: "Cliente", Modifier.weight(1f),
                                fontWeight = FontWeight.Bold, fontSize = 14.sp, maxLines = 1)
                            Text(money(stop.totalFee), color = success, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                        }
                        first.customerAddress?.let {
                            Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, maxLines = 2)
                        }
                        Text(if (stop.isMulti) "${stop.orders.size} pedidos" else "1 pedido",
                            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                        // The warning appears only when every order in the stop is in pendingSync;
                        // a stop that is only partly pending shows nothing. Stops built by groupBy
                        // always contain at least one order, so all() is never applied to an empty
                        // list here.
                        if (stop.orders.all { it.id in ui.pendingSync }) {
                            Spacer(Modifier.height(4.dp))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(painterResource(R.drawable.ic_schedule), null, Modifier.size(14.dp), tint = warning)
                                Spacer(Modifier.width(4.dp))
                                Text("Aguardando sincronizar", color = warning, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            }
        }
        // This uses the filtered available list, so an offer that is also available still counts
        // through offer, and the empty state cannot appear while anything is on screen.
        if (offer == null && available.isEmpty() && stops.isEmpty()) {
            item("empty") {
                EmptyState(
                    icon = R.drawable.ic_two_wheeler,
                    title = "Nenhum pedido por enquanto",
                    subtitle = "Quando a loja liberar um pedido, ele aparece aqui.",
                    modifier = Modifier.fillMaxWidth().padding(top = 40.dp),
                )
            }
        }
    }
}

/**
 * The shared style for section headings.
 */
@Composable
private fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
}

/** Número, cliente, endereço, taxa e pagamento de um pedido. */
@Composable
private fun OrderInfo(order: DriverOrder) {
    // The number falls back to "#" plus the id, and the name falls back to "Cliente". The driver's
    // fee is shown in green on the right, and the payment method and order total appear below.
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${order.number ?: "#${order.id}"} · ${order.customerName ?: "Cliente"}", Modifier.weight(1f),
                fontWeight = FontWeight.Bold, fontSize = 14.sp, maxLines = 1)
            Text(money(order.driverFee), color = success, fontWeight = FontWeight.Bold, fontSize = 14.sp)
        }
        order.customerAddress?.let {
            Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, maxLines = 2)
        }
        // This is the order total, which is separate from the driver fee shown above.
        Text("${payLabel(order)} · ${money(order.total)}",
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
    }
}
