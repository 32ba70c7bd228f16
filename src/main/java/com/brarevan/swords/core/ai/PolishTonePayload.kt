/*
 * Holds a serializable tone description made of intimacy and formality ratings plus three text
 * fields.
 */
package com.brarevan.swords.core.ai

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The three text fields use snake_case keys when serialized, through SerialName.
 */
@Serializable
data class PolishTonePayload(
    val intimacy: PolishRatingPayload,
    val formality: PolishRatingPayload,
    @SerialName("power_dynamic") val powerDynamic: String,
    @SerialName("emotional_context") val emotionalContext: String,
    @SerialName("chat_purpose") val chatPurpose: String,
)
