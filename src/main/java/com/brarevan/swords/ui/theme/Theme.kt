/*
 * Defines paired light and dark palettes: one is a Material 3 color scheme and the other is an
 * app-specific AppColors set. SwordsTheme picks one of each from a single dark-mode flag. It
 * publishes the AppColors choice through LocalAppColors and the Material choice through
 * MaterialTheme, so content can read either source and get matching colors.
 */
package com.brarevan.swords.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Private, so screens reach these values only through MaterialTheme.colorScheme inside
 * SwordsTheme; primary, onPrimary, secondary and onSecondary are identical in the light and dark
 * schemes.
 */
private val LightColors = lightColorScheme(
    primary = Palette.accent,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD4D9FF),
    onPrimaryContainer = Color(0xFF465BEB),
    secondary = Color(0xFF34C759),
    onSecondary = Color.White,
    background = Color(0xFFEDF0FA),
    onBackground = Color(0xFF1C1C1E),
    surface = Color(0xFFFAFAFF),
    onSurface = Color(0xFF1C1C1E),
    surfaceVariant = Color(0xFFF0F0F4),
    onSurfaceVariant = Color(0xFF3C3C43),
    outline = Color(0xFFC7C7CC)
)

private val DarkColors = darkColorScheme(
    primary = Palette.accent,
    onPrimary = Color.White,
    primaryContainer = Color(0xFF3D457A),
    onPrimaryContainer = Color(0xFFAAB5FF),
    secondary = Color(0xFF34C759),
    onSecondary = Color.White,
    background = Color(0xFF1F1F29),
    onBackground = Color(0xFFF2F2F7),
    surface = Color(0xFF30303D),
    onSurface = Color(0xFFF2F2F7),
    surfaceVariant = Color(0xFF3A3A3C),
    onSurfaceVariant = Color(0xFFEBEBF5),
    outline = Color(0xFF545458)
)

/**
 * Several values repeat the Material scheme: canvas matches background 0xFFEDF0FA and
 * accentSoft matches primaryContainer. Change both together or they drift apart.
 */
val LightAppColors = AppColors(
    canvas = Color(0xFFEDF0FA),
    surface = Color(0xFFFAFAFF),
    profileCardSurface = Color(0xFFFFFFFF),
    homeCardSurface = Color(0xFFFCFCFF),
    onboardingCanvas = Color(0xFFF7F7FF),
    accentSoft = Color(0xFFD4D9FF),
    accentLabel = Color(0xFF465BEB),
    divider = Color(0xFFD8DCE8),
    emojiSurface = Color(0xFFE6E8FF),
    personaMarketEmojiSurface = Color(0xFFEAEDF2),
    chatObjectEmojiSurface = Color(0xFFF6F0EC),
    warmHighlight = Color(0xFFFFEB9E)
)

/**
 * Mirrors the dark Material scheme the way LightAppColors mirrors the light one: canvas and
 * surface equal DarkColors background and surface, and accentSoft and accentLabel equal
 * primaryContainer and onPrimaryContainer.
 */
val DarkAppColors = AppColors(
    canvas = Color(0xFF1F1F29),
    surface = Color(0xFF30303D),
    profileCardSurface = Color(0xFF30303D),
    homeCardSurface = Color(0xFF30303D),
    onboardingCanvas = Color(0xFF1A1A24),
    accentSoft = Color(0xFF3D457A),
    accentLabel = Color(0xFFAAB5FF),
    divider = Color(0xFF494958),
    emojiSurface = Color(0xFF383B57),
    personaMarketEmojiSurface = Color(0xFF333D52),
    chatObjectEmojiSurface = Color(0xFF54403B),
    warmHighlight = Color(0xFF574A26)
)

/**
 * Default used when no SwordsTheme provider sits above the reader, so such code gets light colors
 * even in dark mode; being static, providing a new value recomposes the whole provided content
 * rather than only the places that read it.
 */
val LocalAppColors = staticCompositionLocalOf { LightAppColors }

@Composable
fun SwordsTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // One flag picks both sets, so inside SwordsTheme the two color sources are never mixed;
    // darkTheme false yields LightAppColors with LightColors, and true yields DarkAppColors with
    // DarkColors.
    val appColors = if (darkTheme) DarkAppColors else LightAppColors
    CompositionLocalProvider(LocalAppColors provides appColors) {
        MaterialTheme(
            colorScheme = if (darkTheme) DarkColors else LightColors,
            content = content
        )
    }
}
