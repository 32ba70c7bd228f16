/*
 * Holds the final look of one key after its role defaults and any matching theme rules are
 * applied; nullable fields stay null when neither the defaults nor a rule sets them.
 */
package com.brarevan.swords.core.theme

data class ResolvedKeyAppearance(
    val background: KeyboardThemeColor,
    val foreground: KeyboardThemeColor,
    val border: KeyboardThemeColor?,
    val secondaryLabel: KeyboardThemeSecondaryLabel?,
    val contentHidden: Boolean,
    val decorations: List<KeyboardThemeDecoration>,
    val insetSurfaceStyle: KeyboardThemeInsetSurfaceStyle?,
    val borderBreakStyle: KeyboardThemeBorderBreakStyle?,
    val cornerRadius: Float?,
    val labelOffsetY: Float,
)
