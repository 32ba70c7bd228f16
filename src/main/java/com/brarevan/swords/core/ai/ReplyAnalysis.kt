/*
 * Serializable reply analysis with a signal title, integer score, meaning and strategy, keyed by
 * property names.
 */
package com.brarevan.swords.core.ai

import kotlinx.serialization.Serializable

@Serializable
data class ReplyAnalysis(
    val signalTitle: String,
    val score: Int,
    val meaning: String,
    val strategy: String
)
