/*
 * Shows a settings screen where the user picks which Chinese keyboard layout the input method
 * uses, with one selectable card per ChineseLayout entry. The screen keeps the chosen layout in
 * local Compose state, seeded from ChineseLayoutSettings.layout. Each tap writes the choice to
 * that local state and to the stored setting. Each card builds a drawable name from the current
 * keyboard theme, the layout and light or dark mode to find a preview image. When no such image
 * exists, it draws a plain key grid instead, and layoutTitle supplies the card label.
 */
package com.brarevan.swords.ui.settings

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brarevan.swords.R
import com.brarevan.swords.core.store.ChineseLayoutSettings
import com.brarevan.swords.core.store.KeyboardThemeSettings
import com.brarevan.swords.ime.keyboard.ChineseLayout
import com.brarevan.swords.ui.components.ScreenHeader
import com.brarevan.swords.ui.components.ScreenScaffold
import com.brarevan.swords.ui.theme.LocalAppColors
import com.brarevan.swords.ui.theme.Palette

@Composable
fun KeyboardLayoutScreen(onBack: () -> Unit) {
    // The setting is read only on first composition because remember keeps that value. From then
    // on the local state alone decides which card is highlighted, so a change to the setting made
    // elsewhere while this screen is open is not shown.
    var selectedLayout by remember { mutableStateOf(ChineseLayoutSettings.layout) }
    ScreenScaffold {
        ScreenHeader("键盘模式", onBack)
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "中文键盘布局",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(12.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Since layoutTitle's when has no else branch, the enum has exactly QWERTY and
                // NINE_KEY, so this row holds two equal-width cards, each taking half the width
                // minus the 10dp gap. Each click sets both the local state, which recolours the
                // cards at once, and the stored setting that the keyboard reads.
                ChineseLayout.entries.forEach { layout ->
                    KeyboardLayoutOption(
                        layout = layout,
                        selected = selectedLayout == layout,
                        modifier = Modifier.weight(1f),
                        onClick = {
                            selectedLayout = layout
                            ChineseLayoutSettings.layout = layout
                        },
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            // Tells the user that the stored layout takes effect only the next time the keyboard
            // opens, not on the keyboard already showing.
            Text(
                text = "下次打开键盘时应用",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
private fun KeyboardLayoutOption(
    layout: ChineseLayout,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val colors = LocalAppColors.current
    val dark = KeyboardThemeSettings.isDarkMode(context)
    val themeId = KeyboardThemeSettings.selected.id.lowercase()
    // Any layout other than NINE_KEY maps to the qwerty preview name.
    val layoutId = if (layout == ChineseLayout.NINE_KEY) "ninekey" else "qwerty"
    val modeId = if (dark) "dark" else "light"
    // Android resource names must be lowercase, which is why the theme id was lowercased above.
    // For example, a theme id of Ocean with NINE_KEY in dark mode gives
    // theme_preview_ocean_ninekey_dark.
    val previewDrawableName = "theme_preview_${themeId}_${layoutId}_$modeId"
    // Preview images are looked up by name; 0 means no drawable exists for this combination.
    val previewResId = context.resources.getIdentifier(previewDrawableName, "drawable", context.packageName)
    val shape = RoundedCornerShape(8.dp)
    // When selected, the border and the card background both use the accent colour, so the card
    // reads as one solid accent block. When unselected, a 1dp divider-coloured border outlines the
    // card. Elevation is zero, so the border is the card's only outline.
    Card(
        onClick = onClick,
        modifier = modifier.border(
            width = if (selected) 2.dp else 1.dp,
            color = if (selected) Palette.accent else colors.divider,
            shape = shape,
        ),
        shape = shape,
        colors = CardDefaults.cardColors(
            containerColor = if (selected) Palette.accent else colors.homeCardSurface,
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
    ) {
        Column(
            modifier = Modifier.padding(10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            if (previewResId != 0) {
                // The image uses the same aspect ratio and corner clip as the fallback grid, so a
                // card keeps the same size whether or not a preview drawable is found.
                // ContentScale.Fit keeps the whole preview visible inside that box.
                Image(
                    painter = painterResource(previewResId),
                    contentDescription = null,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(1.7592592f)
                        .clip(RoundedCornerShape(6.dp)),
                )
            } else {
                KeyboardLayoutFallbackPreview(layout)
            }
            Spacer(Modifier.height(10.dp))
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Content is tinted white when selected so it stays readable on the accent
                // background.
                Icon(
                    painter = painterResource(if (selected) R.drawable.ic_check_circle else R.drawable.ic_radio_button_unchecked),
                    contentDescription = null,
                    tint = if (selected) Color.White else MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    text = layoutTitle(layout),
                    modifier = Modifier.padding(start = 8.dp),
                    color = if (selected) Color.White else MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

@Composable
private fun KeyboardLayoutFallbackPreview(layout: ChineseLayout) {
    val rows = 3
    val columns = if (layout == ChineseLayout.NINE_KEY) 3 else 7
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1.7592592f)
            .clip(RoundedCornerShape(6.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(8.dp),
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            repeat(rows) {
                // Each row takes an equal share of the height left after the 8dp padding and the
                // two 4dp gaps. Inside a row, each cell likewise gets an equal share of the width.
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    repeat(columns) {
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxSize()
                                .clip(RoundedCornerShape(3.dp))
                                .background(MaterialTheme.colorScheme.surface),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Adding a ChineseLayout entry will stop this from compiling until the entry gets a title here.
 */
fun layoutTitle(layout: ChineseLayout): String = when (layout) {
    ChineseLayout.QWERTY -> "26键模式"
    ChineseLayout.NINE_KEY -> "9键模式"
}
