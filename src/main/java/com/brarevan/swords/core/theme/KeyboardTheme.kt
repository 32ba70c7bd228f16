/*
 * Pairs identifying text with a palette in an immutable record; all four fields are required.
 */
package com.brarevan.swords.core.theme

data class KeyboardTheme(
    val id: String,
    val title: String,
    val detail: String,
    val palette: KeyboardThemePalette
)
