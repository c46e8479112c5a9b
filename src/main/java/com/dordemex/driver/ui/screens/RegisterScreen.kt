/*
 * Renders the driver sign-up form, either blank or, when ui.resubmit is set, pre-filled from the
 * previous application, and passes every field to vm.register on submit. Each input lives in local
 * rememberSaveable state, so typed values survive recreation but nothing reaches the view model
 * until the button is pressed. Phone and CPF hold only digits, the plate holds up to seven
 * upper-case letters or digits, and the two photos arrive as content URIs from the system picker.
 * The signature is drawn into a SignaturePad whose on-screen size SignatureBox reports back for
 * the PNG export. While ui.registering is true the text fields, vehicle chips and photo buttons
 * are disabled.
 */
package com.dordemex.driver.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dordemex.driver.R
import com.dordemex.driver.ui.DriverViewModel
import com.dordemex.driver.ui.components.GradientButton
import com.dordemex.driver.ui.components.SignatureBox
import com.dordemex.driver.ui.components.SignaturePad
import com.dordemex.driver.ui.theme.success

/**
 * Cadastro do entregador, novo ou reenvio (ui.resubmit): no reenvio os campos vêm do cadastro
 * anterior e a assinatura antiga fica valendo se nenhuma nova for desenhada.
 */
@Composable
fun RegisterScreen(vm: DriverViewModel) {
    // The collected state decides the pre-fill and the disabled and loading flags, and recomposes
    // the screen whenever the view model publishes a new ui value.
    val ui by vm.ui.collectAsState()
    val context = LocalContext.current
    // app is the earlier application only in resubmit mode. In a fresh sign-up it is null, so the
    // fields that read from it start empty, and the vehicle type starts as "moto".
    val app = if (ui.resubmit) ui.appData else null
    // Keeps only the digit characters of v and cuts the result to max; a null v gives an empty
    // string. Example: "(11) 98765-4321" with max 11 gives "11987654321", and a twelfth digit
    // typed later is dropped.
    val digits = { v: String?, max: Int -> v.orEmpty().filter { it.isDigit() }.take(max) }

    // The initial value is computed only when there is no saved value. Later changes to
    // ui.resubmit or to the driver fields therefore never overwrite what the user has typed.
    var name by rememberSaveable { mutableStateOf(if (ui.resubmit) ui.driverName.orEmpty() else "") }
    var email by rememberSaveable { mutableStateOf(if (ui.resubmit) ui.driverEmail.orEmpty() else "") }
    var phone by rememberSaveable { mutableStateOf(if (ui.resubmit) digits(ui.driverPhone, 11) else "") }
    var cpf by rememberSaveable { mutableStateOf(digits(app?.cpf, 11)) }
    // Both password fields always start empty, even when resubmitting.
    var password by rememberSaveable { mutableStateOf("") }
    var confirm by rememberSaveable { mutableStateOf("") }
    var cnh by rememberSaveable { mutableStateOf(app?.cnhNumber.orEmpty()) }
    // Falls back to "moto" when there is no earlier application or it has no vehicle type. The
    // chips below offer only moto, bike and carro.
    var vehicleType by rememberSaveable { mutableStateOf(app?.vehicleType ?: "moto") }
    var plate by rememberSaveable { mutableStateOf(app?.vehiclePlate.orEmpty()) }
    // Photos are never pre-filled, so on resubmit they stay null unless new images are picked. Uri
    // is Parcelable, which is what lets rememberSaveable keep it.
    var docUri by rememberSaveable { mutableStateOf<Uri?>(null) }
    var selfieUri by rememberSaveable { mutableStateOf<Uri?>(null) }
    // The pad and its size use plain remember, so unlike the text fields they are not restored
    // from saved state.
    val pad = remember { SignaturePad() }
    // Stays 1x1 until SignatureBox reports its measured size through onSize. The export reads
    // whatever value is current when the button is pressed.
    var sigSize by remember { mutableStateOf(IntSize(1, 1)) }

    // The picker returns null when the user backs out. The guard keeps any image chosen earlier
    // instead of clearing it.
    val docLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { if (it != null) docUri = it }
    val selfieLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { if (it != null) selfieUri = it }

    // A shared single-line field that is disabled while a registration runs. Its keyboard type and
    // visual transformation parameters let one helper serve the text, e-mail, phone, numeric and
    // password inputs.
    @Composable
    fun field(label: String, value: String, onChange: (String) -> Unit, keyboard: KeyboardType = KeyboardType.Text,
              visual: VisualTransformation = VisualTransformation.None) {
        OutlinedTextField(
            value = value, onValueChange = onChange, label = { Text(label) }, singleLine = true,
            enabled = !ui.registering, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp),
            keyboardOptions = KeyboardOptions(keyboardType = keyboard), visualTransformation = visual,
        )
    }

    // A picker button with a confirmation label that appears only once a URI has been chosen; the
    // image itself is not previewed.
    @Composable
    fun photoRow(label: String, chosen: Boolean, onPick: () -> Unit) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            OutlinedButton(onClick = onPick, enabled = !ui.registering, shape = RoundedCornerShape(12.dp)) {
                Icon(painterResource(R.drawable.ic_photo_camera), null, Modifier.size(16.dp))
                Spacer(Modifier.width(6.dp))
                Text(label)
            }
            if (chosen) {
                Spacer(Modifier.width(10.dp))
                Text("✓ foto escolhida", color = success, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
    }

    // imePadding together with verticalScroll lets the lower fields and the submit button be
    // scrolled above the soft keyboard.
    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .systemBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 22.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(if (ui.resubmit) "Corrigir cadastro" else "Criar conta", fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
        Text(
            if (ui.resubmit) "Confira os dados, troque o que foi recusado e envie de novo."
            else "Preencha seus dados, envie as fotos e assine. A loja confere e libera seu acesso.",
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp,
        )
        field("Nome", name, { name = it })
        // E-mail is trimmed on every keystroke, so it never keeps leading or trailing spaces. The
        // name, by contrast, is trimmed only on submit.
        field("E-mail", email, { email = it.trim() }, KeyboardType.Email)
        // Os campos guardam só os dígitos; a máscara é só visual.
        field("Telefone", phone, { phone = digits(it, 11) }, KeyboardType.Phone, DigitMask(PhoneFormatter))
        // Because digits() strips separators before cutting to 11, pasted text such as
        // "123.456.789-09" is stored as "12345678909"; the phone field works the same way.
        field("CPF", cpf, { cpf = digits(it, 11) }, KeyboardType.Number, DigitMask(CpfFormatter))
        field("Senha", password, { password = it }, KeyboardType.Password, PasswordVisualTransformation())
        field("Confirmar senha", confirm, { confirm = it }, KeyboardType.Password, PasswordVisualTransformation())
        // CNH keeps whatever characters are typed, despite the numeric keyboard, and is trimmed
        // only on submit.
        field("CNH", cnh, { cnh = it }, KeyboardType.Number)

        Text("Tipo de veículo", fontSize = 12.sp, fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each pair is the stored value and its chip label. Clicking a chip replaces
            // vehicleType, so only the chip matching the current value appears selected.
            listOf("moto" to "Moto", "bike" to "Bike", "carro" to "Carro").forEach { (value, label) ->
                FilterChip(
                    selected = vehicleType == value, onClick = { vehicleType = value },
                    enabled = !ui.registering, label = { Text(label) },
                )
            }
        }
        // The plate is upper-cased, stripped of anything that is not a letter or digit, then cut
        // to 7 characters. Example: "abc-1d23" becomes "ABC1D23".
        field("Placa", plate, { plate = it.uppercase().filter { c -> c.isLetterOrDigit() }.take(7) })

        // The picker accepts any image MIME type.
        photoRow("Foto do documento", docUri != null) { docLauncher.launch("image/*") }
        photoRow("Selfie", selfieUri != null) { selfieLauncher.launch("image/*") }

        Text("Assinatura", fontSize = 12.sp, fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
        // kept is true only in resubmit mode, where an earlier signature exists. onSize keeps
        // sigSize current for the export.
        SignatureBox(signature = pad, onSize = { sigSize = it }, kept = ui.resubmit)

        // Shows the error from the last register attempt, if there is one, just above the submit
        // button.
        ui.regError?.let {
            Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(4.dp))
        // The signature is exported only when the pad has ink, as a PNG in the cache directory at
        // the last reported box size. Only name and CNH are trimmed here. No check happens on this
        // screen: password and confirm are both passed to vm.register as typed.
        GradientButton(
            text = "Enviar cadastro",
            loading = ui.registering,
            iconRes = R.drawable.ic_check_circle,
            onClick = {
                // Sem traço novo no reenvio, vai null e o servidor mantém a assinatura anterior.
                val sig = if (pad.hasInk) pad.exportPng(context.cacheDir, sigSize) else null
                vm.register(docUri, selfieUri, name.trim(), email, phone, password, confirm, cpf, cnh.trim(),
                    vehicleType, plate, sig)
            },
        )
        // Closes the form through the view model without submitting; only the label depends on the
        // mode.
        TextButton(onClick = { vm.showRegister(false) }, modifier = Modifier.fillMaxWidth()) {
            Text(if (ui.resubmit) "Cancelar" else "Voltar ao login")
        }
    }
}
