/*
 * Models a closed set of background kinds that each expose a colors list, so callers can read
 * colors without matching on the subtype.
 */
package com.brarevan.swords.core.theme

sealed class KeyboardThemeBackground {
    abstract val colors: List<KeyboardThemeColor>

    data class Solid(val color: KeyboardThemeColor) : KeyboardThemeBackground() {
        // Builds a new one-element list on each read, wrapping the single color.
        override val colors: List<KeyboardThemeColor>
            get() = listOf(color)
    }

    data class Gradient(
        override val colors: List<KeyboardThemeColor>,
        val direction: GradientDirection = GradientDirection.TOP_TO_BOTTOM
    ) : KeyboardThemeBackground()

    data class System(val preview: KeyboardThemeColor) : KeyboardThemeBackground() {
        /**
         * Exposes the preview color as the only element of colors.
         */
        override val colors: List<KeyboardThemeColor>
            get() = listOf(preview)
    }
}
