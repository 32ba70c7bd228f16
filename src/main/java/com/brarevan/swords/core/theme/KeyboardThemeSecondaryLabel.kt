/*
 * Holds a key's second label: its text, color, top inset and text size.
 */
package com.brarevan.swords.core.theme

data class KeyboardThemeSecondaryLabel(
    val text: String,
    val color: KeyboardThemeColor,
    val topInset: Float = 2f,
    val textSize: Float = 10f,
)
