package com.brarevan.swords.core.ai

import kotlinx.serialization.Serializable

/** Reply to a registration; expiresAt is in epoch seconds. */
@Serializable
internal data class WorkerRegistrationResponse(
    val token: String,
    val expiresAt: Long,
)
