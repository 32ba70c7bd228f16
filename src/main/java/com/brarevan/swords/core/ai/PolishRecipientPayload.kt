/*
 * Serializable record describing a message recipient: required context fields plus optional tone,
 * appellation and background.
 */
package com.brarevan.swords.core.ai

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Three keys are snake_case in JSON, and the null-defaulted fields may be absent when decoding.
 */
@Serializable
data class PolishRecipientPayload(
    val scene: String,
    @SerialName("chat_type") val chatType: String,
    val relationship: String,
    @SerialName("communication_guidance") val communicationGuidance: String,
    val taboos: List<String>,
    val tone: PolishTonePayload? = null,
    val appellation: String? = null,
    @SerialName("custom_background") val customBackground: String? = null
)
