/*
 * Serializable request body: a message, its source type, and an optional recipient and sender
 * profile; the two-word fields serialize under snake_case keys.
 */
package com.brarevan.swords.core.ai

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class AnalysisRequestPayload(
    val message: String,
    @SerialName("source_type") val sourceType: String,
    val recipient: PolishRecipientPayload?,
    @SerialName("sender_profile") val senderProfile: PolishSenderProfilePayload?
)
