package com.brarevan.swords.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/** Empty nav-actions slot. */
internal val NoActions: (@Composable RowScope.() -> Unit) = {}

/** Back button showing a "‹" glyph. */
@Composable
internal fun BackAction(onClick: () -> Unit) {
    // The glyph is enlarged to 28sp; TextButton supplies the click handling around it.
    TextButton(onClick = onClick) { Text("‹", fontSize = 28.sp) }
}
