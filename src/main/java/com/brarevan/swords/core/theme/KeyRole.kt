/*
 * Lists eleven key roles; role is the only KeyIntent field without a default.
 */
package com.brarevan.swords.core.theme

enum class KeyRole {
    CHARACTER,
    DELETE,
    SHIFT,
    SPACE,
    RETURN_KEY,
    LANGUAGE_TOGGLE,
    EMOJI_TOGGLE,
    MODE_TOGGLE,
    SYMBOL_TOGGLE,
    UTILITY_ACTION,
    ACCENT_ACTION
}
