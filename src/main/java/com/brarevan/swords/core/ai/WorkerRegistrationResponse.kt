package com.brarevan.swords.core.ai

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Reply to a registration; expiresAt is in epoch seconds. */
@Serializable
internal data class WorkerRegistrationResponse(
    val token: String,
    @SerialName("expires_at") val expiresAt: Long,
)
