/*
 * Request body holding a draft, its recipient, and a nullable sender profile that is serialized
 * under the key sender_profile.
 */
package com.brarevan.swords.core.ai

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PolishRequestPayload(
    val draft: String,
    val recipient: PolishRecipientPayload,
    @SerialName("sender_profile") val senderProfile: PolishSenderProfilePayload?,
)
