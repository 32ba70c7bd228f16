package com.brarevan.swords.ui.theme

import androidx.compose.ui.graphics.Color

object Palette {
    val Accent = Color(0xFF5C73FF)
    /**
     * Accent at 82% opacity, derived so it follows any change to Accent.
     */
    val AccentMuted = Accent.copy(alpha = 0.82f)
    val PrivacyBackground = Color(0xFF596EF5)
    val OnboardingPrimary = Color(0xFF000000)
    val MaleChoice = Color(0xFF33ABB3)
    val FemaleChoice = Color(0xFFF57A8C)
    val GuideBackground = Color(0xFF576EFA)
    val GuideCloseIcon = Color(0xFF29304D)
    val GuideActionButton = Color(0xFF1A1C21)
}
