/*
 * Builds the driver's earnings screen from the view model's UI state. Orders in the history with a
 * "delivered" or "completed" status are filtered by the search query, sorted newest first by
 * delivery time and grouped into day headers for the list card. The week, month and all-time
 * totals and the seven-day chart use the unfiltered history. The hero figures for today, the cash
 * amount and the owed balances are read directly from ui.stats. Every delivery timestamp goes
 * through parseIso, which yields null for a missing or unreadable string. Orders with such a date
 * fall into a "—" group and are left out of the date-bounded totals and the chart.
 */
package com.dordemex.driver.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.collectAsState

import com.dordemex.driver.R
import com.dordemex.driver.data.DriverOrder
import com.dordemex.driver.ui.DriverViewModel
import com.dordemex.driver.ui.components.AppCard
import com.dordemex.driver.ui.components.EmptyState
import com.dordemex.driver.ui.components.ScreenHeader
import com.dordemex.driver.ui.components.money
import com.dordemex.driver.ui.components.softAccent
import com.dordemex.driver.ui.theme.success
import com.dordemex.driver.ui.theme.successSoft
import com.dordemex.driver.ui.theme.warning

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Shared parser for delivery timestamps: the XXX part accepts an offset such as "-03:00" or "Z",
 * so a string with no offset, or with fractional seconds before the offset, fails to parse and
 * parseIso turns it into null.
 */
private val isoFmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)

/**
 * Gives the long Portuguese day header used both as the grouping key and as the visible title, so
 * two orders share a group exactly when this formatter prints the same text for both.
 */
private val dayFmt = SimpleDateFormat("EEEE, d 'de' MMMM", Locale("pt", "BR"))

/**
 * Recomputes every derived list and total on each recomposition; nothing below is memoized.
 */
@Composable
fun EarningsScreen(vm: DriverViewModel, onOpenOrder: (Long) -> Unit = {}) {
    // Any new emission of vm.ui triggers a recomposition, so the totals follow the view model's
    // latest history and stats.
    val ui by vm.ui.collectAsState()
    // Held with remember, so the query survives recomposition but is reset when the screen leaves
    // composition.
    var query by remember { mutableStateOf("") }

    // Moves to the locale's first weekday within the current week and clears the time; with Sunday
    // as first day, a Wednesday call yields the preceding Sunday at 00:00.
    val startOfWeek = Calendar.getInstance().apply {
        set(Calendar.DAY_OF_WEEK, firstDayOfWeek)
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.time
    // Start of the current month at local midnight on day 1.
    val startOfMonth = Calendar.getInstance().apply {
        set(Calendar.DAY_OF_MONTH, 1); set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.time

    // Only these two status strings count, so every other status is left out of the list, the
    // totals and the chart.
    val history = ui.history.filter { it.status == "delivered" || it.status == "completed" }
    // A blank query, including one with only spaces, shows the whole completed history.
    val filtered = if (query.isBlank()) history
        else history.filter {
            // Case-insensitive substring match on number, customer or store, with null fields
            // dropped by listOfNotNull; the query "pizza" matches a store named "Pizzaria
            // Central".
            listOfNotNull(it.number, it.customerName, it.storeName).any { v -> v.contains(query, ignoreCase = true) }
        }
    // Null dates sort as the smallest value, so under descending order undated orders end up at
    // the bottom.
    val sorted = filtered.sortedByDescending { parseIso(it.deliveredAt) }
    // The map is filled in sorted order, so a LinkedHashMap keeps the day groups newest first,
    // with "—" last when undated orders exist.
    val grouped = run {
        val m = LinkedHashMap<String, MutableList<DriverOrder>>()
        for (o in sorted) {
            val dt = parseIso(o.deliveredAt)
            // Orders whose timestamp is missing or unparseable are collected under this dash
            // header.
            val key = if (dt == null) "—" else dayFmt.format(dt)
            m.getOrPut(key) { mutableListOf() }.add(o)
        }
        m
    }
    // Sumários sobre o histórico completo, sem o filtro da busca
    val monthTotal = history.filter { parseIso(it.deliveredAt)?.after(startOfMonth) == true }.sumOf { it.driverFee }
    val weekTotal = history.filter { parseIso(it.deliveredAt)?.after(startOfWeek) == true }.sumOf { it.driverFee }
    // Unlike the week and month sums, this includes undated orders.
    val allTotal = history.sumOf { it.driverFee }
    // Guards the division on an empty history; fees of 5, 7 and 9 give 21 / 3 = 7.0.
    val avgPerDelivery = if (history.isEmpty()) 0.0 else allTotal / history.size

    Scaffold(
        topBar = {
          ScreenHeader(
            title = "Meus ganhos",
            subtitle = "resumo do seu trabalho",
          ) {
            // Hero: ganhos do dia em destaque — o "placar" principal.
            Row(Modifier.fillMaxWidth().padding(top = 6.dp), verticalAlignment = Alignment.Bottom) {
                Column {
                    Text("GANHOS DE HOJE", color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = .8.sp)
                    // Today's figures come from ui.stats and are not derived from the history on
                    // this screen.
                    Text(money(ui.stats.feesToday), fontSize = 30.sp, fontWeight = FontWeight.ExtraBold)
                }
                Spacer(Modifier.width(10.dp))
                Text("${ui.stats.deliveredToday} entrega(s)",
                    modifier = Modifier.padding(bottom = 4.dp),
                    fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.weight(1f))
                // The hero shows a single balance: when both values are positive, only the amount
                // owed to the driver appears here, while BalanceRow below shows both.
                if (ui.stats.oweDriver > 0 || ui.stats.oweStore > 0) {
                    Column(Modifier.padding(bottom = 4.dp), horizontalAlignment = Alignment.End) {
                        if (ui.stats.oweDriver > 0) {
                            Text("a receber", fontSize = 9.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            Text(money(ui.stats.oweDriver), fontSize = 13.sp, fontWeight = FontWeight.Bold, color = success)
                        } else {
                            Text("a repassar", fontSize = 9.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            Text(money(ui.stats.oweStore), fontSize = 13.sp, fontWeight = FontWeight.Bold, color = warning)
                        }
                    }
                }
            }

            Spacer(Modifier.height(12.dp))
            HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = .5f))
            Spacer(Modifier.height(10.dp))

            // Sumários secundários — 3 colunas, números menores.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
            ) {
                // Equal weights split the row into three columns of the same width.
                HeroStat("Semana", money(weekTotal), Modifier.weight(1f))
                HeroStat("Mês", money(monthTotal), Modifier.weight(1f))
                HeroStat("Total", money(allTotal), Modifier.weight(1f))
            }

            // Linha de contexto: média por entrega + em dinheiro.
            if (avgPerDelivery > 0 || ui.stats.cashToday > 0) {
                Spacer(Modifier.height(8.dp))
                Text(
                    buildString {
                        if (avgPerDelivery > 0) append("média ${money(avgPerDelivery)}/entrega")
                        if (ui.stats.cashToday > 0) {
                            if (avgPerDelivery > 0) append(" · ")
                            append("${money(ui.stats.cashToday)} em dinheiro hoje")
                        }
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.5.sp)
            }
          }
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { pad ->
        LazyColumn(
            Modifier.fillMaxSize().padding(pad),
            contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 110.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Busca
            if (history.isNotEmpty()) {
                // The field is hidden when there is no completed history at all; the stable item
                // keys let the LazyColumn keep each item's state between recompositions.
                item("search") {
                    OutlinedTextField(
                        value = query, onValueChange = { query = it },
                        placeholder = { Text("Buscar por pedido, cliente ou loja") },
                        leadingIcon = { Icon(painterResource(R.drawable.ic_search), null, Modifier.size(16.dp)) },
                        singleLine = true, modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                    )
                }
            }

            // Same condition as the hero balance, so BalanceRow is never composed with both values
            // at zero or below.
            if (ui.stats.oweDriver > 0 || ui.stats.oweStore > 0) {
                item("balance") {
                    BalanceRow(ui.stats.oweDriver, ui.stats.oweStore)
                }
            }
            // Chart dos últimos 7 dias
            item("chart") { WeekChartCard(history) }

            // Empty when there is no completed history or when the query matches nothing; the icon
            // and texts are chosen from the query to tell these two cases apart.
            if (grouped.isEmpty()) {
                item("empty") {
                    EmptyState(
                        icon = if (query.isNotBlank()) R.drawable.ic_search else R.drawable.ic_payments,
                        title = if (query.isNotBlank()) "Nada encontrado pra \"$query\"" else "Ainda sem ganhos registrados",
                        subtitle = if (query.isNotBlank())
                            "Tenta outro número, nome de cliente ou loja."
                        else
                            "Conforme você for entregando, cada taxa aparece aqui com data e valor.",
                        modifier = Modifier.fillParentMaxHeight(.35f).fillMaxWidth(),
                    )
                }
            } else {
                item("list-title") {
                    Text(
                        "HISTÓRICO",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.ExtraBold,
                        letterSpacing = 1.sp
                    )
                }
                // All groups are rendered inside one lazy item, so the orders themselves are not
                // laid out lazily.
                item("list") { EarningsListCard(grouped, onOpenOrder) }
            }
        }
    }
}

/**
 * Stacks the value above its label; the caller's modifier carries the column weight.
 */
@Composable
private fun HeroStat(label: String, value: String, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(value,
            color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp,
            fontWeight = FontWeight.Bold)
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 10.sp)
    }
}

/**
 * Each positive balance gets a Surface with weight 1f, so a single one spans the full row and two
 * share it equally.
 */
@Composable
private fun BalanceRow(oweDriver: Double, oweStore: Double) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        if (oweDriver > 0) {
            Surface(modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(12.dp),
                color = softAccent(success, successSoft)) {
                Row(Modifier.padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(8.dp).clip(CircleShape).background(success))
                    Spacer(Modifier.width(8.dp))
                    Column {
                        Text("A loja te deve", fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Text(money(oweDriver), fontSize = 14.sp, fontWeight = FontWeight.Bold, color = success)
                    }
                }
            }
        }
        if (oweStore > 0) {
            Surface(modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.surfaceVariant) {
                Row(Modifier.padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(8.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primary))
                    Spacer(Modifier.width(8.dp))
                    Column {
                        Text("A repassar", fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Text(money(oweStore), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

@Composable
private fun WeekChartCard(history: List<DriverOrder>) {
    // Both formatters are created again on every recomposition; the day key uses the device's
    // default time zone.
    val dayKeyFmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    val dayNameFmt = SimpleDateFormat("EEE", Locale("pt", "BR"))
    // (rótulo do dia, soma das taxas, é hoje)
    val buckets = (6 downTo 0).map { daysAgo ->
        val cal = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -daysAgo) }
        // Buckets are matched by comparing formatted yyyy-MM-dd strings, so a delivery counts on
        // the local calendar day of its instant.
        val key = dayKeyFmt.format(cal.time)
        // The whole history is scanned once per bucket, which makes seven passes in all.
        val total = history.filter {
            val dt = parseIso(it.deliveredAt)
            dt != null && dayKeyFmt.format(dt) == key
        }.sumOf { it.driverFee }
        // Removes any period from the abbreviated day name, keeps at most three characters and
        // uppercases them.
        val label = dayNameFmt.format(cal.time).replace(".", "").take(3).uppercase()
        // Only the last bucket (daysAgo 0) is flagged as today, so it is drawn rightmost.
        Triple(label, total, daysAgo == 0)
    }
    // The floor avoids dividing by zero when every day is zero; in that case every bar gets the 8
    // dp minimum.
    val maxVal = buckets.maxOf { it.second }.coerceAtLeast(0.01)
    AppCard {
        Column(Modifier.padding(16.dp)) {
            Text("ÚLTIMOS 7 DIAS",
                fontSize = 10.sp, fontWeight = FontWeight.ExtraBold,
                color = MaterialTheme.colorScheme.onSurfaceVariant, letterSpacing = 1.sp)
            Spacer(Modifier.height(14.dp))
            Row(Modifier.fillMaxWidth().height(96.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Bottom) {
                buckets.forEach { (label, value, today) ->
                    Column(
                        modifier = Modifier.weight(1f),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Mostra valor REAL (R$ X compacto) só quando há
                        // entregas no dia. Dias vazios ficam sem label pra
                        // não poluir o eixo.
                        if (value > 0) {
                            // Strips the currency symbol from money's output to keep the label
                            // short; if the symbol is absent, the text is only trimmed.
                            Text(
                                money(value).replace("R$", "").trim(),
                                fontSize = 8.sp,
                                fontWeight = FontWeight.Bold,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        Spacer(Modifier.height(3.dp))
                        // Heights range from 8 dp to 66 dp; a day of 30 against a maximum of 60
                        // gives 8 + 29 = 37 dp.
                        val h = (8.0 + 58.0 * (value / maxVal)).dp
                        // Today is highlighted even when its value is zero; other days are tinted
                        // only when they have earnings.
                        val color = when {
                            today -> MaterialTheme.colorScheme.primary
                            value > 0 -> MaterialTheme.colorScheme.primary.copy(alpha = .35f)
                            else -> MaterialTheme.colorScheme.surfaceVariant
                        }
                        Box(Modifier.width(20.dp).height(h)
                            .clip(RoundedCornerShape(6.dp)).background(color))
                        Spacer(Modifier.height(5.dp))
                        Text(label,
                            fontSize = 9.sp,
                            fontWeight = if (today) FontWeight.ExtraBold else FontWeight.Normal,
                            color = if (today) MaterialTheme.colorScheme.primary
                                    else MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }
    }
}

@Composable
private fun EarningsListCard(grouped: Map<String, List<DriverOrder>>, onOpenOrder: (Long) -> Unit) {
    AppCard {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
            // The index is used only to draw a divider before every group except the first.
            grouped.entries.forEachIndexed { gi, (day, list) ->
                if (gi > 0) {
                    Spacer(Modifier.height(10.dp))
                    HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = .4f))
                    Spacer(Modifier.height(10.dp))
                }
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        day.replaceFirstChar { it.uppercaseChar() },
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    // The group header sums fees only for the orders in this group, which reflects
                    // the current search.
                    val total = list.sumOf { it.driverFee }
                    Text("${list.size} entrega(s) · ${money(total)}",
                        color = success, fontSize = 10.5.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.height(4.dp))
                for (o in list) {
                    Row(
                        Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .clickable { onOpenOrder(o.id) }
                            .padding(horizontal = 4.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(
                                "${o.number ?: "#${o.id}"} · ${o.customerName ?: "Cliente"}",
                                fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                            Text(
                                buildString {
                                    if (o.storeName != null) append("${o.storeName} · ")
                                    // Any paymentStatus other than "paid", including null, is
                                    // shown as paid on delivery.
                                    append(if (o.paymentStatus == "paid") "pago online" else "na entrega")
                                    if (o.transferFrom != null) append(" · de ${o.transferFrom}")
                                },
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 10.5.sp, maxLines = 1)
                        }
                        Text("+ ${money(o.driverFee)}",
                            color = success, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        Icon(
                            painterResource(R.drawable.ic_chevron_right), null,
                            Modifier.size(16.dp).padding(start = 4.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }
    }
}

/**
 * Returns null for null input, and runCatching turns parse exceptions into null; the sort, the
 * grouping, the totals and the chart all depend on that null result.
 */
private fun parseIso(iso: String?): Date? = runCatching {
    iso?.let { isoFmt.parse(it) }
}.getOrNull()
