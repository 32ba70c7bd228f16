/*
 * Describes optional per-key appearance values: each nullable field defaults to null and
 * decorations to an empty list, so an instance built with only some arguments sets just those
 * aspects.
 */
package com.brarevan.swords.core.theme

data class KeyboardThemeKeyStyleOverride(
    val background: KeyboardThemeColor? = null,
    val foreground: KeyboardThemeColor? = null,
    val border: KeyboardThemeColor? = null,
    val secondaryLabel: KeyboardThemeSecondaryLabel? = null,
    val contentHidden: Boolean? = null,
    val decorations: List<KeyboardThemeDecoration> = emptyList(),
    val insetSurfaceStyle: KeyboardThemeInsetSurfaceStyle? = null,
    val borderBreakStyle: KeyboardThemeBorderBreakStyle? = null,
    val cornerRadius: Float? = null,
    val labelOffsetY: Float? = null,
)
