/*
 * Describes a key; only role is required, and every other field has a default.
 */
package com.brarevan.swords.core.theme

data class KeyIntent(
    val role: KeyRole,
    val character: String = "",
    val layout: KeyLayout = KeyLayout.QWERTY,
    val page: KeyPage = KeyPage.LETTERS,
    val value: String = "",
    val state: KeyState = KeyState.NORMAL
)
