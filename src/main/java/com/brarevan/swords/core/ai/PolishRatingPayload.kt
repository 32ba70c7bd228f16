/*
 * Serializable integer rating paired with the maximum it is scored against.
 */
package com.brarevan.swords.core.ai

import kotlinx.serialization.Serializable

@Serializable
data class PolishRatingPayload(
    val value: Int,
    val maximum: Int
)
