/*
 * Serializable reply request body: message and persona are required, while source type, analysis,
 * recipient and sender profile may be null; two of these use snake_case JSON keys.
 */
package com.brarevan.swords.core.ai

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class ReplyRequestPayload(
    val message: String,
    @SerialName("source_type")
    val sourceType: String?,
    val persona: String,
    val analysis: ReplyAnalysis?,
    val recipient: PolishRecipientPayload?,
    @SerialName("sender_profile")
    val senderProfile: PolishSenderProfilePayload?,
)
