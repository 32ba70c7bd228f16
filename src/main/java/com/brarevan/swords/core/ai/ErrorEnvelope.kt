/*
 * Serializable wrapper that nests an ErrorBody under the JSON key error.
 */
package com.brarevan.swords.core.ai

import kotlinx.serialization.Serializable

@Serializable
internal data class ErrorEnvelope(val error: ErrorBody)
