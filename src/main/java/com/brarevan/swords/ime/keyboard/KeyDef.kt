/*
 * Closed set of key kinds a row can hold: only Character and Digit carry text, and the rest are
 * action keys compared by identity.
 */
package com.brarevan.swords.ime.keyboard

sealed interface KeyDef {
    data class Character(val value: String) : KeyDef
    data class Digit(val value: String) : KeyDef
    data object Shift : KeyDef
    data object Delete : KeyDef
    data object SymbolToggle : KeyDef
    data object Space : KeyDef
    data object Return : KeyDef
    data object LanguageToggle : KeyDef
    data object ModeToggle : KeyDef
    data object EmojiToggle : KeyDef
    data object PinyinCycle : KeyDef
    data object Clear : KeyDef
}
