/*
 * Holds one corrected input text with its penalty and substitution count.
 */
package com.brarevan.swords.core.pinyin

data class InputCorrectionVariant(
    val text: String,
    val penalty: Double,
    val substitutions: Int,
)
