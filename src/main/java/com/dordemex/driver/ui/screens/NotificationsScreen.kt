/*
 * Shows the stored notification log as a scrollable list and highlights entries that are newer
 * than the previous visit. On open it takes one snapshot of the store's items and its last-read
 * time, and it marks everything read only when it leaves composition, so highlights during a visit
 * reflect the state before it. NotifRow draws each entry, choosing an icon and colour from its
 * kind and formatting its age with relTime. Rows with a positive order id pass that id to the
 * caller, and clearing empties both the store and the local snapshot.
 */
package com.dordemex.driver.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dordemex.driver.R
import com.dordemex.driver.data.NotificationStore
import com.dordemex.driver.ui.DriverViewModel
import com.dordemex.driver.ui.theme.success
import com.dordemex.driver.ui.theme.warning

/**
 * Tela de notificações — registro persistido em [NotificationStore].
 * Toque num item de pedido abre o pedido.
 */
@Composable
fun NotificationsScreen(
    vm: DriverViewModel,
    onBack: () -> Unit,
    onOpenOrder: (Long) -> Unit,
) {
    val context = LocalContext.current
    // remember keeps one store instance across recompositions instead of creating a new one on
    // every recomposition.
    val store = remember { NotificationStore(context) }
    // The list is read once, on first composition. Entries the store gains while the screen is
    // open do not appear until it is composed again, and only the clear action changes this state
    // here.
    var list by remember { mutableStateOf(store.all()) }
    // Starts at 0, so on the very first frame every item with a positive timestamp counts as
    // unread. The effect below replaces it right after composition, which triggers a recomposition
    // with the real value.
    var lastRead by remember { mutableStateOf(0L) }

    // Guarda o horário da última leitura ao abrir a tela; marca tudo como lido ao sair (onDispose).
    DisposableEffect(Unit) {
        // Read here, before markAllRead runs in onDispose, so this visit compares item times
        // against the previous read time rather than the current one.
        lastRead = store.readAt()
        onDispose { store.markAllRead() }
    }

    Column(
        Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) { Icon(painterResource(R.drawable.ic_arrow_back), "Voltar") }
            Text("Notificações", Modifier.weight(1f), fontSize = 19.sp,
                fontWeight = FontWeight.ExtraBold)
            // The clear action appears only when there is something to clear.
            if (list.isNotEmpty()) {
                // Both steps are needed. The store call alone would leave the remembered snapshot
                // on screen, and the state change alone would bring the rows back on the next
                // visit.
                Text("Limpar", Modifier.clip(RoundedCornerShape(8.dp))
                    .clickable { store.clear(); list = emptyList() }
                    .padding(8.dp),
                    color = MaterialTheme.colorScheme.error, fontSize = 12.sp,
                    fontWeight = FontWeight.Bold)
            }
        }
        if (list.isEmpty()) {
            Column(Modifier.fillMaxSize().padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally) {
                Spacer(Modifier.height(60.dp))
                Icon(painterResource(R.drawable.ic_notifications), null, Modifier.size(52.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(0.4f))
                Spacer(Modifier.height(14.dp))
                Text("Nenhum aviso por aqui", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text("Pedidos novos, transferências e avisos da loja aparecem aqui",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
        } else {
            LazyColumn(Modifier.fillMaxSize()) {
                // Ids must be unique, because LazyColumn throws on duplicate keys. Stable keys
                // also keep each row's state tied to its item when the list changes.
                items(list, key = { it.id }) { item ->
                    NotifRow(item, unread = item.at > lastRead) {
                        // Entries with an order id of zero or below still react to the tap but do
                        // nothing.
                        if (item.orderId > 0) onOpenOrder(item.orderId)
                    }
                }
            }
        }
    }
}

@Composable
private fun NotifRow(item: NotificationStore.Item, unread: Boolean, onClick: () -> Unit) {
    // Any kind not listed falls back to the generic bell in a muted colour instead of failing.
    val (icon, tint) = when (item.kind) {
        "available" -> R.drawable.ic_notifications to MaterialTheme.colorScheme.primary
        "assigned"  -> R.drawable.ic_badge to success
        "incoming"  -> R.drawable.ic_shopping_bag to warning
        "transfer"  -> R.drawable.ic_two_wheeler to success
        else -> R.drawable.ic_notifications to MaterialTheme.colorScheme.onSurfaceVariant
    }
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick)
        .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // Uses the same tint at 13% alpha for the circle behind the icon.
        Box(Modifier.size(38.dp).clip(CircleShape).background(tint.copy(0.13f)),
            contentAlignment = Alignment.Center) {
            Icon(painterResource(icon), null, Modifier.size(19.dp), tint = tint)
        }
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // With fill = false, a short title takes only its own width, so the dot sits right
                // after it. A long title still ellipsizes and leaves room for the dot.
                Text(item.title, Modifier.weight(1f, fill = false), fontSize = 13.sp,
                    fontWeight = if (unread) FontWeight.ExtraBold else FontWeight.Medium,
                    overflow = TextOverflow.Ellipsis, maxLines = 1)
                if (unread) {
                    Spacer(Modifier.width(6.dp))
                    Box(Modifier.size(7.dp).clip(CircleShape)
                        .background(MaterialTheme.colorScheme.primary))
                }
            }
            Text(item.text, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp,
                lineHeight = 16.sp, overflow = TextOverflow.Ellipsis, maxLines = 2)
            // The age is computed only when the row recomposes, so the label does not advance
            // while the screen stays idle.
            Text(relTime(item.at),
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(0.7f), fontSize = 10.sp)
        }
        // Uses the same test as the click handler, so the chevron marks exactly the rows that open
        // an order.
        if (item.orderId > 0) {
            Icon(painterResource(R.drawable.ic_chevron_right), "Abrir pedido", Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

private fun relTime(at: Long): String {
    // Integer division floors to whole minutes. A timestamp in the future gives a negative value
    // and falls into "agora".
    val min = (System.currentTimeMillis() - at) / 60000L
    return when {
        min < 1 -> "agora"
        min < 60 -> "há ${min}min"
        // Example: 90 minutes gives 90 / 60 = 1, so "há 1h". 3000 minutes passes this test and
        // gives 3000 / 1440 = 2, so "há 2d".
        min < 1440 -> "há ${min / 60}h"
        else -> "há ${min / 1440}d"
    }
}
