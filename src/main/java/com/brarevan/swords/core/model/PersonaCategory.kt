/*
 * Pairs a category's numeric ID with its name, the same pair Persona stores.
 */
package com.brarevan.swords.core.model

data class PersonaCategory(
    val id: Int,
    val name: String
)
