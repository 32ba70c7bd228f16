package com.brarevan.swords.core.theme

/**
 * Every field has a default, so a theme states only what differs from it and can derive variants
 * with copy(). Equality compares all fields, lists and sets included. The nullable colors and the
 * empty lists and set default to no value rather than to a color. Some defaults repeat others:
 * modeButton matches panel and placeholderText matches secondaryText, yet each can be overridden
 * on its own.
 */
data class KeyboardThemePalette(
    val background: KeyboardThemeBackground = KeyboardThemeBackground.Solid(KeyboardThemeColor.hex("#D1D3D9", "#1C1C1E")),
    val panel: KeyboardThemeColor = KeyboardThemeColor.hex("#FFFFFF", "#343438"),
    val modeButton: KeyboardThemeColor = KeyboardThemeColor.hex("#FFFFFF", "#343438"),
    val key: KeyboardThemeColor = KeyboardThemeColor.hex("#FFFFFF", "#4A4A4F"),
    val characterKeyBorder: KeyboardThemeColor? = null,
    val characterKeyColors: List<KeyboardThemeColor> = emptyList(),
    val characterKeyStyleGlass: Boolean = false,
    val alternateCharacterKeys: Set<String> = emptySet(),
    val alternateCharacterKeyColor: KeyboardThemeColor? = null,
    val characterFontResource: String? = null,
    val characterFontFamily: String? = null,
    val characterFontWeight: Int = 400,
    val characterTextSize: Float = 20f,
    val usesPixelSteppedKeys: Boolean = false,
    val languageToggleKey: KeyboardThemeColor? = null,
    val activeShiftKey: KeyboardThemeColor? = null,
    val keyDepthStyle: KeyboardThemeDepthStyle = KeyboardThemeDepthStyle(),
    val keyStyleRules: List<KeyboardThemeKeyStyleRule> = emptyList(),
    val keyPressed: KeyboardThemeColor = KeyboardThemeColor.hex("#AEB4BE", "#252529"),
    val keyPreview: KeyboardThemeColor = KeyboardThemeColor.hex("#FFFFFF", "#5C5C62"),
    val utilityKey: KeyboardThemeColor = KeyboardThemeColor.hex("#AEB4BE", "#3A3A3F"),
    val utilityText: KeyboardThemeColor? = null,
    val accent: KeyboardThemeColor = KeyboardThemeColor.hex("#5C73FF", "#7D8FFF"),
    val accentText: KeyboardThemeColor? = null,
    val accentSoft: KeyboardThemeColor = KeyboardThemeColor.hex("#b8bdff", "#293a68"),
    val currentCandidateBackground: KeyboardThemeColor = KeyboardThemeColor.hex("#D7DCFF", "#3B4575"),
    val currentCandidateText: KeyboardThemeColor = KeyboardThemeColor.hex("#344CC7", "#EEF0FF"),
    val primaryText: KeyboardThemeColor = KeyboardThemeColor.hex("#1C1C1E", "#F2F2F7"),
    val secondaryText: KeyboardThemeColor = KeyboardThemeColor.hex("#3C3C43", "#EBEBF5"),
    val placeholderText: KeyboardThemeColor = KeyboardThemeColor.hex("#3C3C43", "#EBEBF5"),
    val border: KeyboardThemeColor = KeyboardThemeColor.hex("#000000", "#FFFFFF"),
    val highlight: KeyboardThemeColor = KeyboardThemeColor.hex("#FFC70D", "#FFD84D"),
    val highlightText: KeyboardThemeColor = KeyboardThemeColor.hex("#473808", "#352900"),
    val success: KeyboardThemeColor = KeyboardThemeColor.hex("#21804D", "#47C985"),
    val warning: KeyboardThemeColor = KeyboardThemeColor.hex("#BF4A24", "#FF8061"),
    /** Base fill of SPACE keys (key style rules still override it); null keeps key. */
    val spaceKeySurface: KeyboardThemeColor? = null,
    /** Fill of the selected segment drawn on the modeButton switcher; null draws it in modeButton. */
    val switcherSelectedColor: KeyboardThemeColor? = null,
    /** Label colour on the selected switcher segment (switcherSelectedColor); null uses primaryText. */
    val languageSwitcherTextColor: KeyboardThemeColor? = null,
    /** Fill of a pressed alternateCharacterKeys key; null uses keyPressed. */
    val plainTextKeyPressedSurface: KeyboardThemeColor? = null,
    /** Border stroked round an alternateCharacterKeys key while it is pressed/selected; null draws none. */
    val plainTextSelectionBorder: KeyboardThemeColor? = null,
    /** When true, key labels are drawn bold whatever characterFontWeight says. */
    val forcesBoldTypography: Boolean = false,
)
