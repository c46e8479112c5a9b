/*
 * Root Compose UI of the driver app. It collects the view model's state and event stream, picks
 * one screen in a fixed priority order and, when an order is selected, lays the order sheet over
 * it. A forceUpdate flag can only be turned on, by the RequireUpdate event, and once the user is
 * logged in it outranks every other screen. A lifecycle observer runs a full refresh on every
 * resume while logged in and is removed through RemoveObserverOnDispose. A pending deep-link order
 * id and the snackbar message are each used once and then cleared at their source.
 */
package com.dordemex.driver

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.dordemex.driver.ui.DriverViewModel
import com.dordemex.driver.ui.components.GradientButton
import com.dordemex.driver.ui.screens.EarningsScreen
import com.dordemex.driver.ui.screens.HomeScreen
import com.dordemex.driver.ui.screens.LoginScreen
import com.dordemex.driver.ui.screens.NotificationsScreen
import com.dordemex.driver.ui.screens.OrderSheet
import com.dordemex.driver.ui.screens.PendingApprovalScreen
import com.dordemex.driver.ui.screens.PermissionsScreen
import com.dordemex.driver.ui.screens.RegisterScreen
import com.dordemex.driver.ui.theme.brandSoft
import kotlinx.coroutines.flow.MutableStateFlow

/** Abas do app principal. */
private enum class Tab { Home, Earnings, Inbox }

/**
 * Raiz da UI: escolhe a tela pelo estado (login, cadastro, atualização obrigatória, aprovação,
 * permissões ou app principal) e abre o pedido do deep link depois do login.
 */
@Composable
fun DriverApp(vm: DriverViewModel, deepLinkOrder: MutableStateFlow<Long>) {
    val ui by vm.ui.collectAsState()
    // Plain remember, not rememberSaveable, so the flag lasts only as long as this composition,
    // and nothing in this file sets it back to false.
    val forceUpdate = remember { mutableStateOf(false) }
    // Keyed on vm, so one collector runs per view model. Because events come from a receiveAsFlow
    // channel, each event reaches only this collector.
    LaunchedEffect(vm) { vm.events.collect(RequireUpdateCollector(forceUpdate)) }

    // Volta pro app → sincroniza.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        // Reads vm.ui.value instead of the captured ui because the observer is created once per
        // lifecycle owner. The captured value would keep the login flag from that moment.
        val observer = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME && vm.ui.value.loggedIn) vm.refreshAll()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        RemoveObserverOnDispose(lifecycleOwner, observer)
    }

    // Pedido vindo da notificação: abre só depois do login e zera o pedido pendente.
    val deepLink by deepLinkOrder.collectAsState()
    // Keyed on both values, so an id that arrives before login waits and fires once loggedIn turns
    // true. Writing 0 restarts the effect, but the > 0 check then does nothing.
    LaunchedEffect(deepLink, ui.loggedIn) {
        if (deepLink > 0 && ui.loggedIn) {
            vm.openOrder(deepLink)
            deepLinkOrder.value = 0L
        }
    }

    val snackbar = remember { SnackbarHostState() }
    // showSnackbar suspends until the snackbar is dismissed, and only then is the message cleared.
    // A different message changes the key, which cancels this run and dismisses the snackbar on
    // screen before the new one shows.
    LaunchedEffect(ui.actionMessage) {
        ui.actionMessage?.let {
            snackbar.showSnackbar(it)
            vm.clearActionMessage()
        }
    }

    when {
        // Order matters. With loggedIn and forceUpdate both true, UpdateScreen wins even over
        // registration or pending approval. showRegister is checked before !loggedIn so a
        // logged-out user can reach registration. The main scaffold needs login, no pending
        // approval and finished permission onboarding.
        ui.loggedIn && forceUpdate.value -> UpdateScreen(vm)
        ui.showRegister -> RegisterScreen(vm)
        !ui.loggedIn -> LoginScreen(vm)
        ui.pendingApproval -> PendingApprovalScreen(vm)
        // onDone is a no-op here, so leaving this branch depends on ui.permsOnboarded turning
        // true.
        !ui.permsOnboarded -> PermissionsScreen(vm, onDone = {})
        else -> MainScaffold(vm, ui.notifUnread, snackbar)
    }
    // Composed after the when, so the sheet lies over whichever screen was chosen. It is left out
    // while logged out or while the update screen is forced.
    if (ui.loggedIn && !forceUpdate.value && ui.detailId != null) OrderSheet(vm)
}

@Composable
private fun MainScaffold(vm: DriverViewModel, unread: Int, snackbar: SnackbarHostState) {
    // rememberSaveable keeps the selected tab across activity recreation. The LaunchedEffect below
    // is keyed on the tab, so it also runs on first composition and rereads the unread count
    // whenever the scaffold appears or the user leaves the inbox.
    var tab by rememberSaveable { mutableStateOf(Tab.Home) }
    // Roda depois do onDispose da caixa de avisos, que marca tudo como lido.
    LaunchedEffect(tab) { if (tab != Tab.Inbox) vm.refreshUnread() }
    Scaffold(
        snackbarHost = { SnackbarHost(snackbar) },
        bottomBar = {
            NavigationBar {
                NavigationBarItem(
                    selected = tab == Tab.Home, onClick = { tab = Tab.Home },
                    icon = { Icon(painterResource(R.drawable.ic_two_wheeler), null) },
                    label = { Text("Início") },
                )
                NavigationBarItem(
                    selected = tab == Tab.Earnings, onClick = { tab = Tab.Earnings },
                    icon = { Icon(painterResource(R.drawable.ic_payments), null) },
                    label = { Text("Ganhos") },
                )
                // O ícone (com o badge) sai da semântica quando há rótulo: a contagem vai no item.
                NavigationBarItem(
                    selected = tab == Tab.Inbox, onClick = { tab = Tab.Inbox },
                    modifier = Modifier.semantics { if (unread > 0) contentDescription = "$unread não lidos" },
                    icon = {
                        BadgedBox(badge = { if (unread > 0) Badge { Text("$unread") } }) {
                            Icon(painterResource(R.drawable.ic_notifications), null)
                        }
                    },
                    label = { Text("Avisos") },
                )
            }
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { pad ->
        // As telas internas já aplicam os insets que sobrarem.
        Box(Modifier.fillMaxSize().padding(pad).consumeWindowInsets(pad)) {
            // Only the selected tab's screen is in composition; the others are disposed when the
            // tab changes, and this scaffold keeps none of their state.
            when (tab) {
                Tab.Home -> HomeScreen(vm)
                // Earnings and Inbox both open orders through vm.openOrder, which sets detailId
                // and so brings up the OrderSheet from DriverApp over the scaffold.
                Tab.Earnings -> EarningsScreen(vm, onOpenOrder = vm::openOrder)
                Tab.Inbox -> NotificationsScreen(vm, onBack = { tab = Tab.Home }, onOpenOrder = vm::openOrder)
            }
        }
    }
}

/** Versão abaixo da mínima: só resta atualizar. */
@Composable
private fun UpdateScreen(vm: DriverViewModel) {
    // The context is read during composition so the click lambda below can start an activity with
    // it.
    val context = LocalContext.current
    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)
            .systemBarsPadding().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.size(74.dp).clip(CircleShape).background(brandSoft), contentAlignment = Alignment.Center) {
            Icon(painterResource(R.drawable.ic_error), null, Modifier.size(34.dp),
                tint = MaterialTheme.colorScheme.primary)
        }
        Spacer(Modifier.height(18.dp))
        Text("Atualização necessária", style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center)
        Spacer(Modifier.height(6.dp))
        Text("Esta versão do app não é mais aceita. Atualize para continuar recebendo pedidos.",
            color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
        Spacer(Modifier.height(28.dp))
        // runCatching swallows any exception from parsing the configured update URL or starting a
        // viewer for it, in which case the tap does nothing. appConfig is the value stored by the
        // last successful sync.
        GradientButton(text = "Atualizar", iconRes = R.drawable.ic_link, onClick = {
            runCatching {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(vm.session.appConfig?.updateUrl)))
            }
        })
    }
}
