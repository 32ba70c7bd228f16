/*
 * Pairs a gap count with a gap length; neither value is range-checked here.
 */
package com.brarevan.swords.core.theme

data class KeyboardThemeBorderBreakStyle(
    val gapCount: Int,
    val gapLength: Float
)
