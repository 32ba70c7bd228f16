/*
 * Serializable sender description with nullable gender and age, plus non-null lists of traits and
 * hobbies.
 */
package com.brarevan.swords.core.ai

import kotlinx.serialization.Serializable

@Serializable
data class PolishSenderProfilePayload(
    val gender: String?,
    val age: Int?,
    val traits: List<String>,
    val hobbies: List<String>,
)
