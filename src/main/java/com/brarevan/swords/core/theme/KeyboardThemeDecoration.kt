/*
 * Carries the settings for drawing an image asset, with an optional separate asset for dark mode;
 * it holds values only and does no drawing or validation.
 */
package com.brarevan.swords.core.theme

data class KeyboardThemeDecoration(
    val assetName: String,
    val darkAssetName: String? = null,
    val placement: DecorationPlacement = DecorationPlacement.CENTER,
    val width: Float = 0f,
    val height: Float = 0f,
    val offsetX: Float = 0f,
    val offsetY: Float = 0f,
    val contentMode: DecorationContentMode = DecorationContentMode.ASPECT_FIT,
    val contentInsets: EdgeInsets = EdgeInsets(),
    val stretchInsets: EdgeInsets? = null,
    val tint: KeyboardThemeColor? = null,
    val hidesContent: Boolean = false,
)
