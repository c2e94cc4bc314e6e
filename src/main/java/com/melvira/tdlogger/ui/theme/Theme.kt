package com.melvira.tdlogger.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

// Brand teal.
val Teal = Color(0xFF0F6E6E)
/**
 * TealSoft is the light primaryContainer and TealDark its content color, so change them as a pair
 * to keep container text readable.
 */
val TealDark = Color(0xFF0B3B3B)
val TealSoft = Color(0xFFE3EFEF)

/**
 * In the schemes these three feed LightColors only; DarkColors uses its own literals, so editing
 * them leaves the dark-theme slots unchanged.
 */
val Ink = Color(0xFF16211F)
val MutedInk = Color(0xFF6B7B7B)
val Danger = Color(0xFFC0392B)
/**
 * Warn and OfflineRed are in neither scheme, so anything drawn with them keeps the same color in
 * light and dark themes.
 */
val Warn = Color(0xFFB26A00)
val OfflineRed = Color(0xFFD98B87)

/** Blue highlight color. */
val TxBlue = Color(0xFF1B6FB8)

/** Screen background of the light theme. */
val PageBg = Color(0xFFF6F8F8)

// Light scheme; slots not set here keep the Material 3 defaults.
private val LightColors: ColorScheme = lightColorScheme(
    primary = Teal,
    onPrimary = Color.White,
    primaryContainer = TealSoft,
    onPrimaryContainer = TealDark,
    secondary = Color(0xFF3A6B6B),
    onSecondary = Color.White,
    background = PageBg,
    onBackground = Ink,
    surface = Color.White,
    onSurface = Ink,
    surfaceVariant = Color(0xFFEDF3F3),
    onSurfaceVariant = MutedInk,
    error = Danger,
    onError = Color.White,
    outline = Color(0xFFC6D3D3),
)

// Dark scheme; slots not set here keep the Material 3 defaults.
private val DarkColors: ColorScheme = darkColorScheme(
    primary = Color(0xFF6FD3D3),
    onPrimary = Color(0xFF00201F),
    primaryContainer = Color(0xFF114A4A),
    onPrimaryContainer = Color(0xFFB7ECEC),
    secondary = Color(0xFF9FCBCB),
    background = Color(0xFF101716),
    onBackground = Color(0xFFE2EAE9),
    surface = Color(0xFF161F1E),
    onSurface = Color(0xFFE2EAE9),
    surfaceVariant = Color(0xFF22302E),
    onSurfaceVariant = Color(0xFFAABAB8),
    error = Color(0xFFFF8A80),
    outline = Color(0xFF3A4B49),
)

// Monospace text style.
val MonoText = TextStyle(
    fontFamily = FontFamily.Monospace,
    fontSize = 12.sp,
    lineHeight = 16.sp,
)

/**
 * App theme: picks [DarkColors] or [LightColors] from [darkTheme], which
 * defaults to the system setting.
 */
@Composable
fun TDLoggerTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // No dynamic color; the fixed light/dark schemes always apply.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        typography = Typography(),
        content = content,
    )
}
