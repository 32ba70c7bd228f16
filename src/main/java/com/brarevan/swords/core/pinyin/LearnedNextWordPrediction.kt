package com.brarevan.swords.core.pinyin

/**
 * Learned next-word suggestion with its score.
 */
internal data class LearnedNextWordPrediction(
    val text: String,
    val score: Double,
)
