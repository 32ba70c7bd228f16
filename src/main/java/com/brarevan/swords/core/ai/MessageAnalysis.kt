/*
 * Holds one analysis result: signal title, integer score, meaning, strategy and reply suggestions.
 */
package com.brarevan.swords.core.ai

data class MessageAnalysis(
    val signalTitle: String,
    val score: Int,
    val meaning: String,
    val strategy: String,
    val replySuggestions: List<String>
)
