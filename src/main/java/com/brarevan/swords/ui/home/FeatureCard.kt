package com.brarevan.swords.ui.home

import androidx.compose.ui.graphics.Color

/**
 * Private to this file, so no other file can build these cards.
 */
private data class FeatureCard(
    val emoji: String,
    val title: String,
    val detail: String,
    val tint: Color,
    val action: () -> Unit,
)
