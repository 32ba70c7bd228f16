package com.brarevan.swords.core.pinyin

/**
 * Next-word prediction with its score.
 */
data class NextWordPrediction(
    val text: String,
    val score: Double,
)
