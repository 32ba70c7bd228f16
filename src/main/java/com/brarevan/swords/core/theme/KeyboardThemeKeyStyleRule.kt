/*
 * Pairs a style override with sets of key attributes and decides whether a KeyIntent satisfies the
 * rule: the intent must match every non-empty set, and within one set any listed value suffices.
 */
package com.brarevan.swords.core.theme

data class KeyboardThemeKeyStyleRule(
    val roles: Set<KeyRole> = emptySet(),
    val characters: Set<String> = emptySet(),
    val layouts: Set<KeyLayout> = emptySet(),
    val pages: Set<KeyPage> = emptySet(),
    val values: Set<String> = emptySet(),
    val states: Set<KeyState> = emptySet(),
    val style: KeyboardThemeKeyStyleOverride,
) {
    // An empty set places no constraint on that attribute.
    fun matches(intent: KeyIntent): Boolean {
        if (roles.isNotEmpty() && intent.role !in roles) {
            return false
        }
        // With characters = {"a", "b"}, an intent whose character is "a" passes this check, while
        // one with "c" returns false even though its role check passed.
        if (characters.isNotEmpty() && intent.character !in characters) {
            return false
        }
        if (layouts.isNotEmpty() && intent.layout !in layouts) {
            return false
        }
        if (pages.isNotEmpty() && intent.page !in pages) {
            return false
        }
        if (values.isNotEmpty() && intent.value !in values) {
            return false
        }
        if (states.isNotEmpty() && intent.state !in states) {
            return false
        }
        // Reached only when no check rejected, so a rule whose six sets are all empty matches any
        // intent.
        return true
    }
}
