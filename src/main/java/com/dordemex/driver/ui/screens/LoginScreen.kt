/*
 * Login form that keeps the email and password in local state, calls vm.login, and shows ui.error
 * and ui.loading from the view model. The email starts from ui.driverEmail. Both fields survive
 * configuration changes through rememberSaveable, while the show-password toggle uses plain
 * remember and goes back to hidden. "Criar conta" calls vm.showRegister(true) and does nothing
 * else in this screen.
 */
package com.dordemex.driver.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dordemex.driver.R
import com.dordemex.driver.ui.DriverViewModel
import com.dordemex.driver.ui.components.GradientButton
import com.dordemex.driver.ui.theme.brandSoft

/** Entrada do entregador: e-mail e senha; leva ao cadastro por "Criar conta". */
@Composable
fun LoginScreen(vm: DriverViewModel) {
    val ui by vm.ui.collectAsState()
    // ui.driverEmail is read only for the first value, so later changes to it do not overwrite
    // what the driver has typed.
    var email by rememberSaveable { mutableStateOf(ui.driverEmail ?: "") }
    // rememberSaveable keeps the typed password across recreation, so a rotation does not clear
    // the field.
    var password by rememberSaveable { mutableStateOf("") }
    // Plain remember: after recreation the password is masked again.
    var showPass by remember { mutableStateOf(false) }

    // Modifier order: system-bar insets, then keyboard insets, then scrolling. When the keyboard
    // is open, the form shrinks above it and can scroll, so the button stays reachable; the
    // horizontal padding is applied inside the scroll.
    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .systemBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(72.dp))
        // brandSoft is used directly, unlike EmptyState's softAccent, so this circle keeps the
        // light tint in dark theme too.
        Box(Modifier.size(74.dp).clip(CircleShape).background(brandSoft), contentAlignment = Alignment.Center) {
            Icon(painterResource(R.drawable.ic_two_wheeler), null, Modifier.size(36.dp),
                tint = MaterialTheme.colorScheme.primary)
        }
        Spacer(Modifier.height(16.dp))
        Text("DordeMex Entregador", fontSize = 26.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
        Text("Entre para receber seus pedidos", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        Spacer(Modifier.height(28.dp))

        OutlinedTextField(
            value = email, onValueChange = { email = it },
            label = { Text("E-mail") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )
        Spacer(Modifier.height(10.dp))
        // Masking and the password keyboard are switched by showPass; the value itself is never
        // changed.
        OutlinedTextField(
            value = password, onValueChange = { password = it },
            label = { Text("Senha") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            visualTransformation = if (showPass) VisualTransformation.None else PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            trailingIcon = {
                IconButton(onClick = { showPass = !showPass }) {
                    // The content description follows the state, so screen readers announce the
                    // action the button will take.
                    Icon(
                        painterResource(if (showPass) R.drawable.ic_visibility_off else R.drawable.ic_visibility),
                        if (showPass) "Ocultar senha" else "Mostrar senha",
                    )
                }
            },
        )
        // Shown only while ui.error is non-null; the spacer is inside the let so no gap is left
        // without an error.
        ui.error?.let {
            Spacer(Modifier.height(10.dp))
            Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center)
        }
        Spacer(Modifier.height(20.dp))
        // While ui.loading is true the button shows a spinner and ignores taps, which blocks a
        // second submit. The email is trimmed before it is sent, but the password is sent exactly
        // as typed.
        GradientButton(
            text = "Entrar",
            loading = ui.loading,
            iconRes = R.drawable.ic_lock,
            onClick = { vm.login(email.trim(), password) },
        )
        Spacer(Modifier.height(8.dp))
        // Only asks the view model to show registration; this screen keeps its own typed state.
        TextButton(onClick = { vm.showRegister(true) }) { Text("Criar conta") }
        Spacer(Modifier.height(24.dp))
    }
}
