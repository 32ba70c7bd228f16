package com.brarevan.swords.core.store

import kotlinx.serialization.Serializable

/**
 * User-defined persona prompt.
 */
@Serializable
internal data class PersonaCustomization(
    val prompt: String,
)
