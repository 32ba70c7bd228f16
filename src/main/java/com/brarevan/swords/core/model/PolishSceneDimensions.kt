/*
 * Serializable scene values with two Ints and three Strings, each required when decoding because
 * none has a default.
 */
package com.brarevan.swords.core.model

import kotlinx.serialization.Serializable

@Serializable
data class PolishSceneDimensions(
    val intimacy: Int,
    val formality: Int,
    val powerDynamic: String,
    val emotionalContext: String,
    val chatPurpose: String
)
