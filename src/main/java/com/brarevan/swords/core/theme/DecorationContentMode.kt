/*
 * Holds two content-mode values as plain enum constants without attached behaviour.
 */
package com.brarevan.swords.core.theme

enum class DecorationContentMode {
    ASPECT_FIT,
    SCALE_TO_FILL
}
