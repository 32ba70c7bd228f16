package com.brarevan.swords.core.ai

import kotlinx.serialization.Serializable

/**
 * File-private; decoding fails unless id, title and prompt are all present.
 */
@Serializable
private data class QuickPolishPersonaPayload(
    val id: String,
    val title: String,
    val prompt: String,
)
