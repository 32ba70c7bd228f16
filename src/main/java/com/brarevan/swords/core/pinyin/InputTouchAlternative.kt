/*
 * Pairs a possible alternative character with the penalty for choosing it.
 */
package com.brarevan.swords.core.pinyin

data class InputTouchAlternative(
    val character: Char,
    val penalty: Double,
)
