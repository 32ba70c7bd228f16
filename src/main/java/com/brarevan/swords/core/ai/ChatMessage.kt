/*
 * Serializable chat message with a role and optional text content.
 */
package com.brarevan.swords.core.ai

import kotlinx.serialization.Serializable

@Serializable
internal data class ChatMessage(val role: String, val content: String? = null)
