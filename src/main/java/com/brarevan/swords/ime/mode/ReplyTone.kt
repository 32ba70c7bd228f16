/*
 * Tone option of four strings; data-class equality compares all four.
 */
package com.brarevan.swords.ime.mode

data class ReplyTone(
    val id: String,
    val emoji: String,
    val title: String,
    val prompt: String,
)
