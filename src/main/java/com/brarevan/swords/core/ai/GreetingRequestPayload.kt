/*
 * Serializable greeting payload with a type, optional recipient, and nullable sender profile keyed
 * as sender_profile.
 */
package com.brarevan.swords.core.ai

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class GreetingRequestPayload(
    val type: String,
    val recipient: PolishRecipientPayload?,
    @SerialName("sender_profile")
    val senderProfile: PolishSenderProfilePayload?,
)
