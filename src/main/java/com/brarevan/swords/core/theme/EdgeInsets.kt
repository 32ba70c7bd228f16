/*
 * Holds immutable four-sided inset values, each defaulting to zero, so EdgeInsets() means no
 * inset.
 */
package com.brarevan.swords.core.theme

data class EdgeInsets(
    val top: Float = 0f,
    val leading: Float = 0f,
    val bottom: Float = 0f,
    val trailing: Float = 0f
)
