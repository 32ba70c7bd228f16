/*
 * Plain value holder for highlight, shade, border, shadow and corner settings; every field has a
 * default, so an empty constructor is valid.
 */
package com.brarevan.swords.core.theme

data class KeyboardThemeDepthStyle(
    val topHighlightAlpha: Float = 0f,
    val bottomShadeAlpha: Float = 0f,
    val borderAlpha: Float = 0.5f,
    val shadowOpacity: Float = 0.3f,
    val shadowOffsetY: Float = 1f,
    val shadowRadius: Float = 0f,
    val cornerRadius: Float = 6f,
    val borderWidth: Float = 1f,
)
