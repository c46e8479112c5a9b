/*
 * Shared Compose building blocks and formatting helpers for the driver screens: a branded gradient
 * button, a list card, an empty-state block and a screen header, plus plain functions for
 * currency, payment labels, a theme-dependent tint and a swipe-accept animation. The composables
 * take their colors from MaterialTheme, so they follow light or dark theme without extra
 * parameters. softAccent chooses between the two themes by background luminance, and EmptyState
 * uses it for its icon circle. money and payLabel are not composables, so they can be called
 * outside composition.
 */
package com.dordemex.driver.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dordemex.driver.data.DriverOrder
import com.dordemex.driver.ui.theme.brandSoft
import java.text.NumberFormat
import java.util.Locale

/**
 * Botão principal em degradê da marca. Carregando, o ícone vira um progresso e o toque é
 * ignorado; o texto continua visível.
 */
@Composable
fun GradientButton(
    text: String,
    modifier: Modifier = Modifier,
    loading: Boolean = false,
    iconRes: Int? = null,
    iconLeft: Boolean = true,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Read once so that both gradient stops come from the same color. The right-hand stop is
    // primary at 82% alpha, which gives a slight fade from left to right.
    val primary = MaterialTheme.colorScheme.primary
    // Taps and looks are controlled separately. Loading blocks taps but keeps full opacity, while
    // only enabled=false dims the button to 50%. For example, enabled=true with loading=true gives
    // alpha 1 and no clicks.
    val active = enabled && !loading
    // Modifier order matters here. clip comes before background so the gradient gets rounded
    // corners, and clickable comes after clip so the ripple stays inside them. The horizontal
    // padding comes last, so it sits inside the tappable area.
    Row(
        modifier
            .fillMaxWidth()
            .height(52.dp)
            .alpha(if (enabled) 1f else 0.5f)
            .clip(RoundedCornerShape(14.dp))
            .background(Brush.horizontalGradient(listOf(primary, primary.copy(alpha = 0.82f))))
            .clickable(enabled = active, role = Role.Button, onClick = onClick)
            .padding(horizontal = 18.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A local composable, so the same leading element can go before or after the text,
        // depending on iconLeft, without repeating the loading-or-icon choice.
        @Composable
        fun lead() {
            // Loading wins over iconRes: when both are set, the spinner takes the icon's place.
            if (loading) {
                CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
            } else if (iconRes != null) {
                Icon(painterResource(iconRes), null, Modifier.size(18.dp), tint = Color.White)
            }
        }
        // Matches the two branches in lead. It guards the 8dp spacer, so a button with no icon
        // that is not loading adds no gap and keeps its text centered.
        val hasLead = loading || iconRes != null
        if (iconLeft && hasLead) { lead(); Spacer(Modifier.width(8.dp)) }
        // A single line keeps long labels from overflowing the fixed 52dp height.
        Text(text, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        if (!iconLeft && hasLead) { Spacer(Modifier.width(8.dp)); lead() }
    }
}

/** Cartão padrão das listas. */
@Composable
fun AppCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // The border uses the outline color at 40% alpha, so it stays faint in both themes.
    Surface(
        modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.4f)),
        content = content,
    )
}

/** Estado vazio: ícone, título e explicação, centralizados. */
@Composable
fun EmptyState(icon: Int, title: String, subtitle: String, modifier: Modifier = Modifier) {
    // The caller's modifier is applied before the 24dp padding, so any size or fillMaxWidth the
    // caller passes includes that padding.
    Column(
        modifier.padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // softAccent returns brandSoft when the background luminance is above 0.5 (light theme);
        // otherwise it returns primary at 18% alpha, so the circle never looks too bright on a
        // dark background.
        Box(
            Modifier.size(64.dp).clip(CircleShape).background(softAccent(MaterialTheme.colorScheme.primary, brandSoft)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(painterResource(icon), null, Modifier.size(28.dp), tint = MaterialTheme.colorScheme.primary)
        }
        Spacer(Modifier.height(12.dp))
        Text(title, fontSize = 15.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Spacer(Modifier.height(4.dp))
        Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp,
            textAlign = TextAlign.Center)
    }
}

/** Cabeçalho de tela (usado como topBar), abaixo da barra de status. */
@Composable
fun ScreenHeader(
    title: String,
    subtitle: String? = null,
    content: @Composable ColumnScope.() -> Unit = {},
) {
    Surface(Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.surface) {
        // statusBarsPadding is inside the Surface, so the surface color extends behind the status
        // bar while the text sits below it.
        Column(Modifier.statusBarsPadding().padding(horizontal = 20.dp, vertical = 14.dp)) {
            Text(title, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
            if (subtitle != null) {
                Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
            // Extra content from the caller is placed in the same ColumnScope, below the title and
            // subtitle.
            content()
        }
    }
}

/** Reais: 12.5 → "R$ 12,50" (espaço comum, não o não-separável do NumberFormat). */
fun money(v: Double): String =
    NumberFormat.getCurrencyInstance(Locale("pt", "BR")).format(v)
        .replace('\u00A0', ' ').replace('\u202F', ' ')

/** Fundo suave no tema claro; no escuro, a cor de destaque em baixa opacidade. */
@Composable
fun softAccent(accent: Color, soft: Color): Color =
    if (MaterialTheme.colorScheme.background.luminance() > 0.5f) soft else accent.copy(alpha = 0.18f)

/** Forma de pagamento em português. */
fun payLabel(order: DriverOrder): String = when (order.paymentMethod) {
    // A null method shows a dash. The three card codes all become "Cartão". Any other code is
    // shown unchanged; for example, "boleto" is displayed as "boleto".
    null -> "—"
    "pix" -> "Pix"
    "cash" -> "Dinheiro"
    "card", "credit_card", "debit_card" -> "Cartão"
    else -> order.paymentMethod
}

/** Aceite do card: sai pela direita e volta ao centro. */
suspend fun animateSwipeAccept(offsetX: Animatable<Float, AnimationVector1D>) {
    // animateTo suspends until the animation ends, so the card first moves 1200px past its current
    // offset in 140ms and only then runs the next step.
    offsetX.animateTo(offsetX.value + 1200f, tween(140))
    // The card returns to 0 in 180ms, which leaves the offset at rest so the same card can be
    // swiped again.
    offsetX.animateTo(0f, tween(180))
}
