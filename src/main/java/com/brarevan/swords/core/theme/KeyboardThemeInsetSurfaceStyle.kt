/*
 * Holds a background color, an optional border, and inset and corner sizes; only the background
 * has no default.
 */
package com.brarevan.swords.core.theme

data class KeyboardThemeInsetSurfaceStyle(
    val background: KeyboardThemeColor,
    val border: KeyboardThemeColor? = null,
    val horizontalInset: Float = 4f,
    val verticalInset: Float = 4f,
    val cornerRadius: Float = 6f,
    val borderWidth: Float = 0.7f,
)
