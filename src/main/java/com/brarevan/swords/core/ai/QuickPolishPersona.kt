/*
 * Plain value, not marked Serializable, holding a persona's id, title and prompt text.
 */
package com.brarevan.swords.core.ai

data class QuickPolishPersona(
    val id: String,
    val title: String,
    val prompt: String,
)
