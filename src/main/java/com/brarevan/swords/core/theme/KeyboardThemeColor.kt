/*
 * Stores a light and a dark RGB color, each with its own opacity, and packs the one for the active
 * mode into an ARGB int.
 */
package com.brarevan.swords.core.theme

data class KeyboardThemeColor(
    val light: Int,
    val dark: Int,
    val alpha: Float = 1f,
    val darkAlpha: Float = 1f,
) {
    fun resolve(darkMode: Boolean): Int {
        val color = if (darkMode) dark else light
        val colorAlpha = if (darkMode) darkAlpha else alpha
        // Alpha is clamped to 0..1 and scaled, so 0.5 gives 127; this replaces any alpha the
        // stored color carried.
        val alphaValue = (colorAlpha.coerceIn(0f, 1f) * 255).toInt()
        return (alphaValue shl 24) or (color and 0x00FFFFFF)
    }

    companion object {
        fun hex(
            light: String,
            dark: String? = null,
            alpha: Float = 1f,
            darkAlpha: Float = 1f,
        ): KeyboardThemeColor =
            KeyboardThemeColor(parse(light), parse(dark ?: light), alpha, darkAlpha)

        fun parse(value: String): Int {
            val hex = value.removePrefix("#")
            val parsed = when (hex.length) {
                // Each digit is doubled, so "f0a" becomes "FFff00aa"; unsupported lengths fall
                // back to opaque black.
                3 -> "FF" + hex.map { "$it$it" }.joinToString("")
                6 -> "FF$hex"
                8 -> hex
                else -> "FF000000"
            }
            return parsed.toLong(16).toInt()
        }
    }
}
