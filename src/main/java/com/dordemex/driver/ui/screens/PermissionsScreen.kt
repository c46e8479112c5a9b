/*
 * Builds one scrollable onboarding screen that checks five device grants (notifications, precise
 * location, background location, unrestricted battery and camera) and offers an action for each
 * one still missing. Compose cannot observe the system's grant state, so a refresh counter is
 * bumped on every lifecycle resume and on every launcher result. Reading that counter makes the
 * composable re-run all the checks. Each row is drawn by PermRow. Both finish buttons mark
 * onboarding done in the view model and then call onDone, whatever the number of active grants.
 */
package com.dordemex.driver.ui.screens

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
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
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.dordemex.driver.R
import com.dordemex.driver.ui.DriverViewModel
import com.dordemex.driver.ui.components.GradientButton
import com.dordemex.driver.ui.theme.success

/**
 * Tela de ativação: tudo numa tela só, uma embaixo da outra. Notificações · Localização
 * precisa · Localização em 2º plano · Bateria (sem restrição) · Câmera. Atualiza o estado
 * ao voltar pro app.
 */
@Composable
fun PermissionsScreen(vm: DriverViewModel, onDone: () -> Unit, embedded: Boolean = false) {
    val ctx = LocalContext.current
    // The counter's value is never used; it only has to change so that this composable recomposes
    // and the checks below run again.
    var refresh by remember { mutableIntStateOf(0) }
    // Atualiza ao voltar pro app (usuário voltando de ajuste/runtime).
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner, so the observer moves to a new owner if it changes, and onDispose
    // detaches it so it does not outlive the screen.
    DisposableEffect(lifecycleOwner) {
        val obs = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) refresh++
        }
        lifecycleOwner.lifecycle.addObserver(obs)
        onDispose { lifecycleOwner.lifecycle.removeObserver(obs) }
    }

    // Every launcher callback ignores its result and only bumps refresh, because the state is
    // always re-read through checkSelfPermission and PowerManager.
    val runtimeLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { refresh++ }
    val batteryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { refresh++ }
    // This launcher has the same contract as the battery one. It is used both for the app-details
    // page and for the general battery-optimization list.
    val settingsLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { refresh++ }

    // Each call queries the system directly and caches nothing, so every recomposition sees
    // current grants.
    fun granted(p: String) = ContextCompat.checkSelfPermission(ctx, p) == PackageManager.PERMISSION_GRANTED

    // `refresh` dependency: o estado lido abaixo é recomputado a cada onResume/ação.
    refresh
    // Below API 33 there is no runtime notification permission, so the row counts as granted
    // there.
    val notifOk = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        granted(Manifest.permission.POST_NOTIFICATIONS)
    val fineOk = granted(Manifest.permission.ACCESS_FINE_LOCATION)
    // Background location became a separate permission in API 29, so older versions count it as
    // granted.
    val bgOk = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
        granted(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    // If the PowerManager cast yields null, the comparison with true is false, so the battery row
    // stays pending instead of throwing.
    val batteryOk = run {
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as? PowerManager
        pm?.isIgnoringBatteryOptimizations(ctx.packageName) == true
    }
    val cameraOk = granted(Manifest.permission.CAMERA)

    val allOk = notifOk && fineOk && bgOk && batteryOk && cameraOk
    // Counts the true flags. For example, with notifications, precise location and camera granted,
    // this gives 3, and the button reads "Continuar (3/5 ativadas)".
    val done = listOf(notifOk, fineOk, bgOk, batteryOk, cameraOk).count { it }

    Column(
        Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 22.dp, vertical = 16.dp),
    ) {
        Spacer(Modifier.height(14.dp))
        Text("Deixa tudo funcionando", fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
        Text(
            "O app precisa dessas permissões pra te avisar de cada pedido na hora — mesmo com a tela desligada. Uma embaixo da outra, rapidinho:",
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, lineHeight = 19.sp,
        )
        Spacer(Modifier.height(20.dp))

        // Passing null as the label when the grant is present makes PermRow show the check icon
        // instead of a button.
        PermRow(R.drawable.ic_notifications, "Notificações", "Sem isso os alertas de pedido novo não aparecem",
            notifOk, if (notifOk) null else "Ativar") {
            // Below API 33 notifOk is already true, so no button exists and this guard never
            // blocks a visible tap.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) runtimeLauncher.launch(arrayOf(Manifest.permission.POST_NOTIFICATIONS))
        }
        PermRow(R.drawable.ic_location_on, "Localização precisa", "Distância até o cliente e navegação certinha",
            fineOk, if (fineOk) null else "Ativar") {
            // Coarse location is requested alongside fine location, but only the fine permission
            // is checked to mark the row done.
            runtimeLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        }
        PermRow(R.drawable.ic_navigation, "Localização sempre", "A loja te acompanha na entrega mesmo com o app minimizado",
            bgOk, if (bgOk) null else "Abrir ajustes") {
            // From API 30 onward the app opens its own details page in settings for this row; on
            // older versions it asks through the runtime dialog.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                settingsLauncher.launch(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", ctx.packageName, null)))
            } else runtimeLauncher.launch(arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION))
        }
        PermRow(R.drawable.ic_battery, "Bateria sem restrição", "O Android mata o alerta de entrega quando economiza bateria — aqui você tira o app dessa lista",
            batteryOk, if (batteryOk) null else "Liberar") {
            // The request intent targets this package through a package: URI. If no activity
            // resolves it, the code falls back to the system-wide battery optimization settings
            // list, which also refreshes on return.
            val req = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply { data = Uri.parse("package:${ctx.packageName}") }
            if (req.resolveActivity(ctx.packageManager) != null) batteryLauncher.launch(req)
            else settingsLauncher.launch(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
        }
        PermRow(R.drawable.ic_photo_camera, "Câmera", "Escanear o QR do pedido e a foto do documento",
            cameraOk, if (cameraOk) null else "Ativar") {
            runtimeLauncher.launch(arrayOf(Manifest.permission.CAMERA))
        }

        Spacer(Modifier.height(22.dp))
        // The button is enabled with any number of grants; only its label reflects progress.
        GradientButton(
            if (allOk) "Tudo pronto — continuar" else "Continuar ($done/5 ativadas)",
            iconRes = R.drawable.ic_check_circle, iconLeft = false,
            onClick = { vm.markPermsOnboarded(); onDone() },
        )
        // Fora do modo embutido há também um botão de texto que conclui a tela.
        if (!embedded) {
            // This button does the same as the main one: it records onboarding and calls onDone
            // without checking any grant.
            TextButton({ vm.markPermsOnboarded(); onDone() }, modifier = Modifier.fillMaxWidth()) {
                Text("Fazer isso depois")
            }
        }
        Spacer(Modifier.height(12.dp))
    }
}

/**
 * Renders one permission card. The ok flag picks the success or primary colors for the icon
 * circle, and a null button label replaces the action with a check icon.
 */
@Composable
private fun PermRow(icon: Int, title: String, why: String, ok: Boolean, button: String?, onAction: () -> Unit) {
    Surface(
        Modifier.fillMaxWidth().padding(vertical = 5.dp),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f),
    ) {
        Row(
            Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.size(40.dp).clip(CircleShape)
                    .background(if (ok) success.copy(alpha = 0.15f) else MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center,
            ) {
                // The icon has no content description because the title text beside it already
                // names the row.
                Icon(painterResource(icon), null, Modifier.size(20.dp), tint = if (ok) success else MaterialTheme.colorScheme.primary)
            }
            // The weight lets the text take the remaining width, so long explanations wrap instead
            // of pushing the button off-screen.
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(title, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                Text(why, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp, lineHeight = 15.sp)
            }
            if (button != null) {
                // This Surface overload is clickable, so tapping the pill runs the row's request
                // action.
                Surface(onClick = onAction, shape = RoundedCornerShape(10.dp), color = MaterialTheme.colorScheme.primary) {
                    Text(button, modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp), color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            } else {
                Icon(painterResource(R.drawable.ic_check_circle), "Ativada", Modifier.size(22.dp), tint = success)
            }
        }
    }
}
