/*
 * Holds one polish scene as serializable data: its identity, display text and guidance, plus
 * optional examples, taboos, distinctions and dimensions.
 */
package com.brarevan.swords.core.model

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be missing from decoded input and then take those values, so only
 * id, name, emoji, summary and guidance are required.
 */
@Serializable
data class PolishScene(
    val id: String,
    val name: String,
    val emoji: String,
    val summary: String,
    val guidance: String,
    val appellationExamples: List<String> = emptyList(),
    val isEnabledByDefault: Boolean = true,
    val chatType: String = "one-on-one",
    val dimensions: PolishSceneDimensions? = null,
    val taboos: List<String> = emptyList(),
    val keyDiffFrom: List<String> = emptyList(),
)
