/*
 * Request body pairing a draft and its recipient with target personas and an optional sender
 * profile.
 */
package com.brarevan.swords.core.ai

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only senderProfile is renamed on the wire; other keys keep their property names.
 */
@Serializable
internal data class QuickPolishRequestPayload(
    val draft: String,
    val recipient: PolishRecipientPayload,
    val personas: List<QuickPolishPersonaPayload>,
    @SerialName("sender_profile") val senderProfile: PolishSenderProfilePayload?
)
