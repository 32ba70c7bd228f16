/*
 * Lists three directions; Gradient backgrounds use TOP_TO_BOTTOM when no direction is given.
 */
package com.brarevan.swords.core.theme

enum class GradientDirection {
    TOP_TO_BOTTOM,
    BOTTOM_LEADING_TO_TOP_TRAILING,
    LEFT_TO_RIGHT
}
