package com.brarevan.swords.core.ai

import kotlinx.serialization.Serializable

/**
 * Decoding fails unless id, title and prompt are all present.
 */
@Serializable
internal data class QuickPolishPersonaPayload(
    val id: String,
    val title: String,
    val prompt: String,
)
