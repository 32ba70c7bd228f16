/*
 * Serializable error body with one message string, wrapped by WorkerErrorEnvelope.
 */
package com.brarevan.swords.core.ai

import kotlinx.serialization.Serializable

@Serializable
internal data class WorkerErrorBody(val message: String)
