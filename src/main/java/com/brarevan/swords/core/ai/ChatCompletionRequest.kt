package com.brarevan.swords.core.ai

import kotlinx.serialization.Serializable

/**
 * Property names are the wire keys of the chat completions body; null thinking and
 * response_format are left out.
 */
@Serializable
internal data class ChatCompletionRequest(
    val model: String,
    val messages: List<ChatMessage>,
    val max_tokens: Int,
    val temperature: Double,
    val stream: Boolean,
    val thinking: ThinkingConfig?,
    val response_format: ResponseFormat?,
)
