/*
 * Holds one suggested text, linked to a persona through personaID.
 */
package com.brarevan.swords.core.ai

data class QuickPolishSuggestion(
    val personaID: String,
    val text: String
)
