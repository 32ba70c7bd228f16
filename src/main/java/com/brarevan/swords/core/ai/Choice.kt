/*
 * Serializable wrapper holding a single ChatMessage for kotlinx.serialization.
 */
package com.brarevan.swords.core.ai

import kotlinx.serialization.Serializable

@Serializable
internal data class Choice(val message: ChatMessage)
