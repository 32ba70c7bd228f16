/*
 * Works out how a single key should be drawn from a theme and a key intent. resolve first asks
 * baseAppearance for defaults chosen by the intent's role; shift and return keys also look at the
 * intent's state, and character keys look at the character through characterBackground. resolve
 * then applies the palette's keyStyleRules in list order, and each matching rule replaces only the
 * fields it sets. The object keeps no state between calls, so the result depends only on the theme
 * and intent passed in.
 */
package com.brarevan.swords.core.theme

object KeyboardThemeResolver {

    // Character keys take their color from their position in this QWERTY order.
    private const val rainbowOrder = "qwertyuiopasdfghjklzxcvbnm"

    fun resolve(
        theme: KeyboardTheme,
        intent: KeyIntent,
    ): ResolvedKeyAppearance {
        val palette = theme.palette
        val base = baseAppearance(palette, intent)
        // These are local copies of each base field, so rules can overwrite them one at a time; a
        // field a rule leaves null keeps the base value or the value from an earlier rule.
        var background = base.background
        var foreground = base.foreground
        var border = base.border
        var secondaryLabel = base.secondaryLabel
        var contentHidden = base.contentHidden
        var decorations = base.decorations
        var insetSurfaceStyle = base.insetSurfaceStyle
        var borderBreakStyle = base.borderBreakStyle
        var cornerRadius = base.cornerRadius
        var labelOffsetY = base.labelOffsetY

        // Every matching rule overrides the values it sets; later rules win.
        palette.keyStyleRules.forEach { rule ->
            if (rule.matches(intent)) {
                val style = rule.style
                style.background?.let { background = it }
                style.foreground?.let { foreground = it }
                style.border?.let { border = it }
                style.secondaryLabel?.let { secondaryLabel = it }
                style.contentHidden?.let { contentHidden = it }
                // The decorations list is swapped whole, and only when the rule's list has items,
                // so a rule with an empty list cannot clear decorations set by the base or by an
                // earlier rule.
                if (style.decorations.isNotEmpty()) {
                    decorations = style.decorations
                }
                style.insetSurfaceStyle?.let { insetSurfaceStyle = it }
                style.borderBreakStyle?.let { borderBreakStyle = it }
                style.cornerRadius?.let { cornerRadius = it }
                style.labelOffsetY?.let { labelOffsetY = it }
            }
        }

        return ResolvedKeyAppearance(
            background = background,
            foreground = foreground,
            border = border,
            secondaryLabel = secondaryLabel,
            contentHidden = contentHidden,
            decorations = decorations,
            insetSurfaceStyle = insetSurfaceStyle,
            borderBreakStyle = borderBreakStyle,
            cornerRadius = cornerRadius,
            labelOffsetY = labelOffsetY,
        )
    }

    private fun baseAppearance(
        palette: KeyboardThemePalette,
        intent: KeyIntent,
    ): ResolvedKeyAppearance {
        // Every branch sets secondaryLabel, decorations, insetSurfaceStyle, borderBreakStyle and
        // cornerRadius to null or empty, and labelOffsetY to 0. Only background, foreground and
        // border vary by role, and only character keys get a border.
        return when (intent.role) {
            KeyRole.CHARACTER -> ResolvedKeyAppearance(
                background = characterBackground(palette, intent.character),
                foreground = palette.primaryText,
                border = if (palette.characterKeyStyleGlass) {
                    palette.border
                } else {
                    palette.characterKeyBorder
                },
                secondaryLabel = null,
                contentHidden = false,
                decorations = emptyList(),
                insetSurfaceStyle = null,
                borderBreakStyle = null,
                cornerRadius = null,
                labelOffsetY = 0f,
            )

            KeyRole.SHIFT -> ResolvedKeyAppearance(
                background = when {
                    // An active shift key uses activeShiftKey when the palette has one. Otherwise
                    // it falls back to utilityKey, which matches the inactive look, so the state
                    // change cannot be seen.
                    intent.state == KeyState.ACTIVE -> palette.activeShiftKey ?: palette.utilityKey
                    else -> palette.utilityKey
                },
                foreground = palette.utilityText ?: palette.primaryText,
                border = null,
                secondaryLabel = null,
                contentHidden = false,
                decorations = emptyList(),
                insetSurfaceStyle = null,
                borderBreakStyle = null,
                cornerRadius = null,
                labelOffsetY = 0f,
            )

            KeyRole.LANGUAGE_TOGGLE -> ResolvedKeyAppearance(
                background = palette.languageToggleKey ?: palette.utilityKey,
                foreground = palette.primaryText,
                border = null,
                secondaryLabel = null,
                contentHidden = false,
                decorations = emptyList(),
                insetSurfaceStyle = null,
                borderBreakStyle = null,
                cornerRadius = null,
                labelOffsetY = 0f,
            )

            KeyRole.SPACE -> ResolvedKeyAppearance(
                background = palette.spaceKeySurface ?: palette.key,
                foreground = palette.primaryText,
                border = null,
                secondaryLabel = null,
                contentHidden = false,
                decorations = emptyList(),
                insetSurfaceStyle = null,
                borderBreakStyle = null,
                cornerRadius = null,
                labelOffsetY = 0f,
            )

            KeyRole.ACCENT_ACTION -> ResolvedKeyAppearance(
                background = palette.accent,
                foreground = palette.accentText ?: palette.utilityText ?: palette.primaryText,
                border = null,
                secondaryLabel = null,
                contentHidden = false,
                decorations = emptyList(),
                insetSurfaceStyle = null,
                borderBreakStyle = null,
                cornerRadius = null,
                labelOffsetY = 0f,
            )

            KeyRole.RETURN_KEY -> {
                // An active return key is styled exactly like an accent action key; in any other
                // state it looks like a plain utility key.
                if (intent.state == KeyState.ACTIVE) {
                    ResolvedKeyAppearance(
                        background = palette.accent,
                        foreground = palette.accentText ?: palette.utilityText ?: palette.primaryText,
                        border = null,
                        secondaryLabel = null,
                        contentHidden = false,
                        decorations = emptyList(),
                        insetSurfaceStyle = null,
                        borderBreakStyle = null,
                        cornerRadius = null,
                        labelOffsetY = 0f,
                    )
                } else {
                    ResolvedKeyAppearance(
                        background = palette.utilityKey,
                        foreground = palette.utilityText ?: palette.primaryText,
                        border = null,
                        secondaryLabel = null,
                        contentHidden = false,
                        decorations = emptyList(),
                        insetSurfaceStyle = null,
                        borderBreakStyle = null,
                        cornerRadius = null,
                        labelOffsetY = 0f,
                    )
                }
            }

            else -> ResolvedKeyAppearance(
                background = palette.utilityKey,
                foreground = palette.utilityText ?: palette.primaryText,
                border = null,
                secondaryLabel = null,
                contentHidden = false,
                decorations = emptyList(),
                insetSurfaceStyle = null,
                borderBreakStyle = null,
                cornerRadius = null,
                labelOffsetY = 0f,
            )
        }
    }

    private fun characterBackground(
        palette: KeyboardThemePalette,
        character: String,
    ): KeyboardThemeColor {
        // Rainbow colors take priority. When characterKeyColors has entries and the character is
        // found in rainbowOrder, alternateCharacterKeys is never checked.
        if (palette.characterKeyColors.isNotEmpty()) {
            val normalizedCharacter = character.lowercase()
            // The character is lowercased before the search, so "Q" and "q" both find index 0.
            // Digits and punctuation return -1 and fall through to the alternate-key check.
            val index = rainbowOrder.indexOf(normalizedCharacter)
            if (index >= 0) {
                // The modulo makes palettes with fewer than 26 colors repeat along the order. For
                // example, "a" sits at index 10, and with 4 colors 10 % 4 = 2 gives the third
                // color; "m" sits at index 25, and with 6 colors 25 % 6 = 1 gives the second.
                return palette.characterKeyColors[index % palette.characterKeyColors.size]
            }
        }

        // The membership test uses the character exactly as passed, not lowercased, so its case
        // must match the entries in alternateCharacterKeys.
        if (character in palette.alternateCharacterKeys) {
            // If alternateCharacterKeyColor is null, this returns nothing and the plain key color
            // is used below.
            palette.alternateCharacterKeyColor?.let { return it }
        }

        return palette.key
    }
}
