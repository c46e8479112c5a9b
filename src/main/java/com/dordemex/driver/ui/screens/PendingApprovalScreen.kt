/*
 * Shows the waiting screen for a driver whose account is not yet released. It picks its headline,
 * subtitle and icon from ui.applicationStatus and lists store link requests from ui.stores. The
 * composable collects vm.ui as state, so each new UI snapshot recomposes the screen, and nothing
 * here polls on its own. User actions go back to the view model: refreshAll(true) to re-check,
 * startResubmit() when the application was rejected, and logout(). Statuses are compared as plain
 * strings, so any value other than "pending" or "rejected", null included, falls into the
 * store-approval branch.
 */
package com.dordemex.driver.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dordemex.driver.R
import com.dordemex.driver.ui.DriverViewModel
import com.dordemex.driver.ui.components.GradientButton
import com.dordemex.driver.ui.theme.brandSoft

@Composable
fun PendingApprovalScreen(vm: DriverViewModel) {
    // collectAsState turns the flow into Compose state, so the screen redraws when the view model
    // publishes a new snapshot; reading the current value once would leave the screen stale.
    val ui by vm.ui.collectAsState()
    val appStatus = ui.applicationStatus

    // Título, texto e ícone conforme o status do cadastro do entregador
    data class Info(val title: String, val subtitle: String, val icon: Int)
    // The status picks one of three texts. For "rejected" with applicationNote "X", the subtitle
    // becomes "Motivo: X", and a null note falls back to the generic support message. A null
    // status, or any unknown string, gets the "Aguardando aprovação" text with the storefront
    // icon.
    val info = when (appStatus) {
        "pending" -> Info(
            "Cadastro em análise",
            "Nossa equipe está conferindo seus documentos e assinatura. Quando aprovarem, o app libera sozinho.",
            R.drawable.ic_badge
        )
        "rejected" -> Info(
            "Cadastro recusado",
            ui.applicationNote?.let { "Motivo: $it" }
                ?: "Seus documentos não foram aprovados — fale com o suporte.",
            R.drawable.ic_error
        )
        else -> Info(
            "Aguardando aprovação",
            "Sua conta está pronta — falta a loja aprovar seu vínculo de entregador.",
            R.drawable.ic_storefront
        )
    }

    // verticalScroll keeps long subtitles and many store cards reachable on short screens.
    // systemBarsPadding comes before the horizontal padding, so the 24dp margin is added on top of
    // the system insets.
    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .systemBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        Spacer(Modifier.height(84.dp))
        // Only the rejected state switches to error colors, and the icon tint below uses the same
        // check so the circle and the icon always agree.
        Box(
            Modifier.size(74.dp).clip(CircleShape).background(
                if (appStatus == "rejected") MaterialTheme.colorScheme.errorContainer else brandSoft
            ),
            contentAlignment = Alignment.Center
        ) {
            Icon(painterResource(info.icon), null, Modifier.size(34.dp),
                tint = if (appStatus == "rejected") MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary)
        }
        Spacer(Modifier.height(18.dp))
        Text(info.title, style = MaterialTheme.typography.displaySmall, textAlign = TextAlign.Center)
        Spacer(Modifier.height(6.dp))
        Text(info.subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
        Spacer(Modifier.height(32.dp))

        // Solicitações de associação (cada loja pode aprovar/recusar individualmente)
        val pending = ui.stores.filter { it.status == "pending" }
        val declined = ui.stores.filter { it.status == "declined" }
        // Each store is filtered by its status string. A store whose status is neither "pending"
        // nor "declined" shows up in neither list, so it does not appear on this screen at all.
        if (pending.isNotEmpty()) {
            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                pending.forEach { store ->
                    Surface(
                        Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                        color = MaterialTheme.colorScheme.surface
                    ) {
                        Row(
                            Modifier.padding(14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            Box(
                                Modifier.size(38.dp).clip(CircleShape).background(brandSoft),
                                contentAlignment = Alignment.Center
                            ) {
                                Icon(painterResource(R.drawable.ic_store), null, Modifier.size(18.dp),
                                    tint = MaterialTheme.colorScheme.primary)
                            }
                            // weight(1f) gives the name column all the width left over, which
                            // pushes the "Pendente" badge to the right edge of the card.
                            Column(Modifier.weight(1f)) {
                                // A store with a null name is still listed, labelled "Loja".
                                Text(store.name ?: "Loja", fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                                Text("solicitação enviada", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                            }
                            // RoundedCornerShape(50) is a percentage, so the badge gets fully
                            // rounded ends whatever its height.
                            Surface(shape = RoundedCornerShape(50), color = brandSoft) {
                                Row(Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                                    verticalAlignment = Alignment.CenterVertically) {
                                    Icon(painterResource(R.drawable.ic_hourglass), null, Modifier.size(12.dp),
                                        tint = MaterialTheme.colorScheme.primary)
                                    Spacer(Modifier.width(4.dp))
                                    Text("Pendente", color = MaterialTheme.colorScheme.primary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                                }
                            }
                        }
                    }
                }
            }
        }
        if (declined.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            // All declined stores share one line. joinToString uses ", " by default, so a store
            // named "A" and one with a null name read "Recusado: A, loja — …".
            Text(
                "Recusado: ${declined.joinToString { it.name ?: "loja" }} — peça o código de outra loja ou fale com o suporte.",
                color = MaterialTheme.colorScheme.error, fontSize = 12.sp, textAlign = TextAlign.Center
            )
        }

        Spacer(Modifier.height(24.dp))
        // A non-null status means an application review exists, so the hint talks about the
        // review. With a null status, only the store's approval is still awaited.
        Text(
            if (appStatus != null) "Pode deixar essa tela aberta —\nquando a análise terminar, libera sozinho."
            else "Assim que a loja aprovar, o app libera sozinho.\nPode deixar essa tela aberta.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(32.dp))
        // The spinner follows ui.refreshing. The click handler tests the same status as the label,
        // so a rejected driver is sent to startResubmit, while every other state forces a refresh.
        GradientButton(
            text = if (appStatus == "rejected") "Corrigir cadastro" else "Verificar agora",
            loading = ui.refreshing,
            iconRes = if (appStatus == "rejected") R.drawable.ic_badge else R.drawable.ic_check_circle,
            onClick = {
                if (ui.applicationStatus == "rejected") vm.startResubmit() else vm.refreshAll(true)
            }
        )
        // A rejected driver who has already resubmitted can force a refresh here without starting
        // the correction flow again.
        if (appStatus == "rejected") {
            Spacer(Modifier.height(8.dp))
            TextButton(onClick = { vm.refreshAll(true) }) { Text("Já cadastrei de novo — verificar") }
        }
        Spacer(Modifier.height(8.dp))
        // Logout is offered in every state, so a driver stuck on this screen can always leave it.
        TextButton(onClick = { vm.logout() }) { Text("Sair") }
        Spacer(Modifier.height(24.dp))
    }
}
