/*
 * Lists every theme in KeyboardThemes.all as a card showing a preview, the theme's title and
 * detail, and a button that selects it. ThemeMarketScreen builds a drawable name per theme from
 * the current layout and light or dark mode, and looks it up at runtime. When that lookup yields
 * 0, ThemeRow draws a miniature keyboard with ThemePreview instead, using colorOf and brushFor to
 * resolve palette colours for the current mode. Choosing a theme saves it through
 * KeyboardThemeSettings and then calls onBack, so every tap closes the screen, including a tap on
 * the theme already in use.
 */
package com.brarevan.swords.ui.themes

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.brarevan.swords.core.store.ChineseLayoutSettings
import com.brarevan.swords.core.store.KeyboardThemeSettings
import com.brarevan.swords.core.theme.GradientDirection
import com.brarevan.swords.core.theme.KeyboardTheme
import com.brarevan.swords.core.theme.KeyboardThemeBackground
import com.brarevan.swords.core.theme.KeyboardThemeColor
import com.brarevan.swords.core.theme.KeyboardThemes
import com.brarevan.swords.ime.keyboard.ChineseLayout
import com.brarevan.swords.ui.components.ScreenHeader
import com.brarevan.swords.ui.components.ScreenScaffold
import com.brarevan.swords.ui.components.appCardColors
import com.brarevan.swords.ui.components.appCardShape

@Composable
fun ThemeMarketScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val dark = KeyboardThemeSettings.isDarkMode(context)
    // remember keeps the id read at first composition, so later recompositions of this screen do
    // not re-read the saved selection.
    val selectedId = remember { KeyboardThemeSettings.selected.id }
    // 预览图按当前布局键、当前明暗键拼资源名读取：theme_preview_{themeId}_{ninekey|qwerty}_{light|dark}。
    val layoutKey = if (ChineseLayoutSettings.layout == ChineseLayout.NINE_KEY) "ninekey" else "qwerty"
    val modeKey = if (dark) "dark" else "light"
    ScreenScaffold {
        ScreenHeader("键盘皮肤", onBack)
        LazyColumn(Modifier.fillMaxSize()) {
            // Keys must be unique, because LazyColumn rejects two items with the same id. Keying
            // by id keeps each row's state attached to its theme if the list changes.
            items(KeyboardThemes.all, key = { it.id }) { theme ->
                val resName = "theme_preview_${theme.id.lowercase()}_${layoutKey}_$modeKey"
                // getIdentifier returns 0 when no drawable has this name, and ThemeRow treats 0 as
                // "no bundled preview". For example, a theme id "Ocean" on the nine-key layout in
                // dark mode is looked up as theme_preview_ocean_ninekey_dark. The id is lowercased
                // because Android resource file names allow only lowercase letters, digits and
                // underscores.
                val previewRes = context.resources.getIdentifier(resName, "drawable", context.packageName)
                ThemeRow(
                    theme = theme,
                    dark = dark,
                    isSelected = theme.id == selectedId,
                    previewRes = previewRes,
                    onSelect = {
                        KeyboardThemeSettings.select(theme)
                        onBack()
                    },
                )
            }
            // A single trailing note that follows all theme rows.
            item {
                Text(
                    "键盘皮肤为终端皮肤系统的一部分。自定义皮肤可配置配色、背景图案、字体与圆角尺寸。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(16.dp),
                )
            }
        }
    }
}

@Composable
private fun ThemeRow(
    theme: KeyboardTheme,
    dark: Boolean,
    isSelected: Boolean,
    previewRes: Int,
    onSelect: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        shape = appCardShape,
        colors = appCardColors(),
        elevation = CardDefaults.cardElevation(0.dp),
    ) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A non-zero id means the lookup found a bundled image, which is drawn at the same
                // 132×84 size as the drawn fallback so every row has the same height.
                if (previewRes != 0) {
                    Image(
                        painter = painterResource(previewRes),
                        contentDescription = theme.title,
                        modifier = Modifier.size(width = 132.dp, height = 84.dp).clip(RoundedCornerShape(10.dp)),
                        contentScale = ContentScale.Fit,
                    )
                } else {
                    ThemePreview(theme, dark)
                }
                Spacer(Modifier.width(16.dp))
                // Weight 1 gives the text column whatever width is left after the 132dp preview
                // and the 16dp spacer.
                Column(Modifier.weight(1f)) {
                    Text(theme.title, fontWeight = FontWeight.Bold)
                    Text(
                        theme.detail,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            // Only the button style differs here: the outlined button still calls onSelect, which
            // re-saves the theme and leaves the screen.
            if (isSelected) {
                OutlinedButton(onClick = onSelect, modifier = Modifier.fillMaxWidth()) { Text("当前皮肤") }
            } else {
                Button(onClick = onSelect, modifier = Modifier.fillMaxWidth()) { Text("启用皮肤") }
            }
        }
    }
}

/** 缩小版键盘预览：背景 + 几排键 + 空格位 + 强调键。 */
@Composable
private fun ThemePreview(theme: KeyboardTheme, dark: Boolean) {
    val palette = theme.palette
    val bgBrush = brushFor(palette.background, dark)
    Box(
        modifier = Modifier
            .size(width = 132.dp, height = 84.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(bgBrush)
            .padding(6.dp),
    ) {
        // The heights fill the padded box exactly. 84dp minus 6dp padding on each side leaves
        // 72dp. The candidate bar (12) plus three key rows (3 × 16) plus three 4dp gaps comes to
        // 72.
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // 候选栏
            Box(
                Modifier.fillMaxWidth().height(12.dp).clip(RoundedCornerShape(3.dp))
                    .background(colorOf(palette.panel, dark)),
            )
            // 两排键
            repeat(2) {
                Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Top) {
                    // Five equal keys share the 120dp inner width minus four 3dp gaps, which is
                    // (120 − 12) / 5 = 21.6dp each.
                    repeat(5) {
                        Box(
                            Modifier.weight(1f).height(16.dp).clip(RoundedCornerShape(3.dp))
                                .background(colorOf(palette.key, dark)),
                        )
                    }
                }
            }
            // 底栏：空格 + 强调键
            Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Top) {
                // The space bar and accent key split 117dp (120 minus one 3dp gap) in a 3:1 ratio,
                // giving about 87.75dp and 29.25dp.
                Box(
                    Modifier.weight(3f).height(16.dp).clip(RoundedCornerShape(3.dp))
                        .background(colorOf(palette.key, dark)),
                )
                Box(
                    Modifier.weight(1f).height(16.dp).clip(RoundedCornerShape(3.dp))
                        .background(colorOf(palette.accent, dark)),
                )
            }
        }
    }
}

/**
 * Picks the light or dark variant through resolve and wraps it as a Compose Color.
 */
private fun colorOf(c: KeyboardThemeColor, dark: Boolean): Color = Color(c.resolve(dark))

/**
 * Gradient backgrounds map each stop to a colour. Any other background becomes a flat fill of its
 * first colour, expressed as a two-stop vertical gradient, so it needs at least one colour because
 * first() throws on an empty list.
 */
private fun brushFor(bg: KeyboardThemeBackground, dark: Boolean): Brush = when (bg) {
    is KeyboardThemeBackground.Gradient -> {
        val stops = bg.colors.map { colorOf(it, dark) }
        when {
            // A single stop takes this branch whatever its direction, doubled into a flat fill, as
            // a gradient needs two colours.
            stops.size == 1 -> Brush.verticalGradient(stops + stops)
            bg.direction == GradientDirection.LEFT_TO_RIGHT -> Brush.horizontalGradient(stops)
            bg.direction == GradientDirection.TOP_TO_BOTTOM -> Brush.verticalGradient(stops)
            else -> Brush.linearGradient(stops)
        }
    }
    else -> Brush.verticalGradient(listOf(colorOf(bg.colors.first(), dark), colorOf(bg.colors.first(), dark)))
}
