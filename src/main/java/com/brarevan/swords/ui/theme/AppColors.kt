/*
 * Groups the app's named theme colors for canvases, card surfaces, accents, dividers and emoji
 * backgrounds into one data class value.
 */
package com.brarevan.swords.ui.theme

import androidx.compose.ui.graphics.Color

data class AppColors(
    val canvas: Color,
    val surface: Color,
    val profileCardSurface: Color,
    val homeCardSurface: Color,
    val onboardingCanvas: Color,
    val accentSoft: Color,
    val accentLabel: Color,
    val divider: Color,
    val emojiSurface: Color,
    val personaMarketEmojiSurface: Color,
    val chatObjectEmojiSurface: Color,
    val warmHighlight: Color,
)
