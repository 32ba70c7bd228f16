/*
 * Lists six placement choices as plain enum constants without properties or methods.
 */
package com.brarevan.swords.core.theme

enum class DecorationPlacement {
    CENTER,
    LEADING,
    TRAILING,
    TOP_LEADING,
    TOP_TRAILING,
    BACKGROUND
}
