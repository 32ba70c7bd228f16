/*
 * Has the same fields as MessageAnalysis, but is kotlinx-serializable and visible only within its
 * module.
 */
package com.brarevan.swords.core.ai

import kotlinx.serialization.Serializable

@Serializable
internal data class MessageAnalysisPayload(
    val signalTitle: String,
    val score: Int,
    val meaning: String,
    val strategy: String,
    val replySuggestions: List<String>
)
