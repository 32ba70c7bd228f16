package com.brarevan.swords.ui.theme

import androidx.compose.ui.graphics.Color

object Palette {
    val accent = Color(0xFF5C73FF)
    /**
     * Accent at 82% opacity, derived so it follows any change to accent.
     */
    val accentMuted = accent.copy(alpha = 0.82f)
    val privacyBackground = Color(0xFF596EF5)
    val onboardingPrimary = Color(0xFF000000)
    val maleChoice = Color(0xFF33ABB3)
    val femaleChoice = Color(0xFFF57A8C)
    val guideBackground = Color(0xFF576EFA)
    val guideCloseIcon = Color(0xFF29304D)
    val guideActionButton = Color(0xFF1A1C21)
}
