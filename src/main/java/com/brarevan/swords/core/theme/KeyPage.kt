/*
 * Lists three pages; KeyIntent uses LETTERS when no page is given.
 */
package com.brarevan.swords.core.theme

enum class KeyPage {
    LETTERS,
    NUMBERS,
    SYMBOLS
}
