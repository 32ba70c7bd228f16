/*
 * Serializable wrapper placing a WorkerErrorBody under the "error" key.
 */
package com.brarevan.swords.core.ai

import kotlinx.serialization.Serializable

@Serializable
internal data class WorkerErrorEnvelope(val error: WorkerErrorBody)
