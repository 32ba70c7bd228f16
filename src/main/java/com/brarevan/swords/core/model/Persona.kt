/*
 * Describes one persona: its identity, emoji, category ID and name, status flags, keywords and
 * sample phrases.
 */
package com.brarevan.swords.core.model

import kotlinx.serialization.Serializable

/**
 * Decoding accepts input that leaves out any of the four defaulted fields.
 */
@Serializable
data class Persona(
    val id: String,
    val name: String,
    val emoji: String,
    val categoryID: Int,
    val categoryName: String,
    val isHot: Boolean = false,
    val isVIP: Boolean = false,
    val isDefault: Boolean = false,
    val legacyIDs: List<String> = emptyList(),
    val summary: String,
    val keywords: List<String>,
    val samplePhrases: List<String>
)
