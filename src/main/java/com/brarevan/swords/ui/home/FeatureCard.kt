package com.brarevan.swords.ui.home

import androidx.compose.ui.graphics.Color

/**
 * One card of the home screen's feature grid.
 */
internal data class FeatureCard(
    val emoji: String,
    val title: String,
    val detail: String,
    val tint: Color,
    val action: () -> Unit,
)
