/*
 * Serializable error detail carrying a single message string.
 */
package com.brarevan.swords.core.ai

import kotlinx.serialization.Serializable

@Serializable
internal data class ErrorBody(val message: String)
