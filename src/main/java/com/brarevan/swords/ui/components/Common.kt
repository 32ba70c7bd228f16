package com.brarevan.swords.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardColors
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brarevan.swords.ui.theme.LocalAppColors

/** Empty nav-actions slot. */
internal val NoActions: (@Composable RowScope.() -> Unit) = {}

/** Back button showing a "‹" glyph. */
@Composable
internal fun BackAction(onClick: () -> Unit) {
    // The glyph is enlarged to 28sp; TextButton supplies the click handling around it.
    TextButton(onClick = onClick) { Text("‹", fontSize = 28.sp) }
}

/** Shape of the cards on every screen. */
val appCardShape = RoundedCornerShape(16.dp)

/** Card colours on every screen: the app's surface colour. */
@Composable
fun appCardColors(): CardColors = CardDefaults.cardColors(containerColor = LocalAppColors.current.surface)

/**
 * A full screen on the app's canvas. MainActivity draws edge to edge, so the content is kept out of
 * the status and navigation bars here; [contentPadding] insets it from the sides.
 */
@Composable
fun ScreenScaffold(contentPadding: Dp = 0.dp, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(LocalAppColors.current.canvas)
            .systemBarsPadding()
            .padding(horizontal = contentPadding),
        content = content,
    )
}

/** Title row of a screen: a back button when [onBack] is given, the title, then [actions]. */
@Composable
fun ScreenHeader(
    title: String,
    onBack: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = NoActions,
) {
    Row(
        modifier = Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onBack != null) BackAction(onBack) else Spacer(Modifier.width(12.dp))
        Text(
            title,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
        actions()
    }
}

/** Centered hint shown where a list has nothing to show. */
@Composable
fun EmptyState(text: String) {
    Box(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 48.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
    }
}

/** Bold heading above a group of rows. */
@Composable
fun SectionTitle(text: String) {
    Text(
        text,
        modifier = Modifier.padding(top = 8.dp, bottom = 8.dp),
        style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.Bold,
    )
}
