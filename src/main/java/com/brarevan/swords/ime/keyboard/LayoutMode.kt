package com.brarevan.swords.ime.keyboard

/**
 * Selects which character set qwertyRows builds.
 */
enum class LayoutMode {
    LETTERS,
    NUMBERS,
    SYMBOLS,
}
