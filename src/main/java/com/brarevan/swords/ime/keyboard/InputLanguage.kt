/*
 * Drives LayoutCatalog's choice between full-width and ASCII punctuation.
 */
package com.brarevan.swords.ime.keyboard

enum class InputLanguage {
    CHINESE,
    ENGLISH,
}
