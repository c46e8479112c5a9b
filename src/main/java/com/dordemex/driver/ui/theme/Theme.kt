package com.dordemex.driver.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Laranja da marca. */
private val Brand = Color(0xFFEA580C)

/** Cores de estado, iguais nos dois temas (texto branco por cima continua legível). */
val success = Color(0xFF16A34A)
val successSoft = Color(0xFFDCFCE7)
val danger = Color(0xFFDC2626)
val warning = Color(0xFFD97706)
val brandSoft = Color(0xFFFFEDD5)

private val LightColors = lightColorScheme(
    primary = Brand,
    onPrimary = Color.White,
    primaryContainer = brandSoft,
    onPrimaryContainer = Color(0xFF7C2D12),
    secondary = Color(0xFF9A3412),
    onSecondary = Color.White,
    background = Color(0xFFF8F7F5),
    onBackground = Color(0xFF1C1917),
    surface = Color.White,
    onSurface = Color(0xFF1C1917),
    surfaceVariant = Color(0xFFF1EDE9),
    onSurfaceVariant = Color(0xFF57534E),
    outline = Color(0xFFD6D3D1),
    outlineVariant = Color(0xFFE7E5E4),
    error = danger,
    onError = Color.White,
    errorContainer = Color(0xFFFEE2E2),
    onErrorContainer = Color(0xFF7F1D1D),
)

private val DarkColors = darkColorScheme(
    primary = Color(0xFFF97316),
    onPrimary = Color.White,
    primaryContainer = Color(0xFF7C2D12),
    onPrimaryContainer = brandSoft,
    secondary = Color(0xFFFDBA74),
    onSecondary = Color(0xFF431407),
    background = Color(0xFF121110),
    onBackground = Color(0xFFF5F5F4),
    surface = Color(0xFF1C1B1A),
    onSurface = Color(0xFFF5F5F4),
    surfaceVariant = Color(0xFF2A2826),
    onSurfaceVariant = Color(0xFFC7C2BD),
    outline = Color(0xFF57534E),
    outlineVariant = Color(0xFF3A3633),
    error = Color(0xFFF87171),
    onError = Color(0xFF450A0A),
    errorContainer = Color(0xFF7F1D1D),
    onErrorContainer = Color(0xFFFEE2E2),
)

/**
 * Tema do app: esquema claro ou escuro, com o laranja da marca como primária. O conteúdo fica
 * sobre o fundo do esquema, que também dá a cor de texto às telas fora do Scaffold.
 */
@Composable
fun DordeMexDriverTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    MaterialTheme(colorScheme = if (darkTheme) DarkColors else LightColors) {
        Surface(color = MaterialTheme.colorScheme.background, content = content)
    }
}
