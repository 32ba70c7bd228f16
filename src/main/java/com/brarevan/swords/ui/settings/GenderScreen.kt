/*
 * Shows a screen where the user picks one of two gender options, sees it highlighted at once and
 * has it saved right away. GenderScreen keeps the current choice in local Compose state, seeded
 * from UserProfileStore. Each tap updates that state and then writes to the store, so the screen
 * redraws without reading the store again. GenderOption draws one tappable tile and reports taps
 * back through its callback. Saving the gender passes the stored profile age back unchanged, so
 * the age is kept.
 */
package com.brarevan.swords.ui.settings

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brarevan.swords.R
import com.brarevan.swords.core.model.UserGender
import com.brarevan.swords.core.store.UserProfileStore
import com.brarevan.swords.ui.components.ScreenHeader
import com.brarevan.swords.ui.components.ScreenScaffold
import com.brarevan.swords.ui.theme.Palette
import com.brarevan.swords.ui.theme.LocalAppColors

@Composable
fun GenderScreen(onBack: () -> Unit) {
    val colors = LocalAppColors.current
    // Read from the store only when this composable first enters composition. The store is not
    // observed, so a change made elsewhere while the screen is open does not show here.
    var selected by remember { mutableStateOf(UserProfileStore.gender) }
    ScreenScaffold {
        ScreenHeader("性别", onBack)
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(20.dp))
            Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("关于你".uppercase(), color = Palette.accent, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)
                Text("请选择你的性别", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                Text("只用于优化 AI 表达，可以随时修改。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }
            Spacer(Modifier.height(40.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Top) {
                // Tapping the option that is already selected saves the same value again rather
                // than clearing it. Only the reset button below clears the choice.
                GenderOption(UserGender.MALE, selected) { gender ->
                    selected = gender
                    // profileAge is passed through because saveProfile writes both fields
                    // together; this keeps the age and changes only the gender.
                    UserProfileStore.saveProfile(gender, UserProfileStore.profileAge)
                }
                GenderOption(UserGender.FEMALE, selected) { gender ->
                    selected = gender
                    UserProfileStore.saveProfile(gender, UserProfileStore.profileAge)
                }
            }
            Spacer(Modifier.height(16.dp))
            // The reset button appears only once a choice exists. It sets both the local state and
            // the stored gender back to null, which leaves neither tile highlighted.
            if (selected != null) {
                TextButton(onClick = {
                    selected = null
                    UserProfileStore.saveProfile(null, UserProfileStore.profileAge)
                }) { Text("重新选择") }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

@Composable
private fun GenderOption(gender: UserGender, selected: UserGender?, onSelect: (UserGender) -> Unit) {
    val colors = LocalAppColors.current
    // When selected is null, this is false for both tiles.
    val isSelected = selected == gender
    // Any value other than MALE gets the female avatar, so a new UserGender entry would need its
    // own branch here.
    val image = if (gender == UserGender.MALE) R.drawable.avatar_male else R.drawable.avatar_female
    val shape = RoundedCornerShape(28.dp)
    // clip comes before clickable so the touch ripple stays inside the rounded shape instead of
    // filling a rectangle.
    Column(
        Modifier
            .clip(shape)
            .clickable { onSelect(gender) },
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A 0dp border when unselected keeps the same modifier chain, so the tile does not shift
        // when selection toggles. Compose draws 0dp as a hairline, so that border is transparent.
        Box(
            Modifier
                .size(152.dp)
                .clip(shape)
                .background(colors.accentSoft)
                .border(if (isSelected) 4.dp else 0.dp, if (isSelected) Palette.accent else Color.Transparent, shape)
        ) {
            // gender.title is used both as the image's accessibility description and as the
            // visible label below it.
            Image(
                painterResource(image),
                gender.title,
                Modifier
                    .fillMaxSize()
                    .padding(4.dp),
                contentScale = ContentScale.Fit
            )
            if (isSelected) {
                // Padding before size insets the 30dp check badge 10dp from the top-end corner of
                // the 152dp tile.
                Box(
                    Modifier
                        .align(Alignment.TopEnd)
                        .padding(10.dp)
                        .size(30.dp)
                        .background(Color.White, CircleShape), contentAlignment = Alignment.Center
                ) {
                    Text("✓", color = Palette.accent, fontWeight = FontWeight.Black, fontSize = 15.sp)
                }
            }
        }
        // The label turns accent-coloured together with the border, so the selection also shows on
        // the text.
        Text(
            gender.title,
            color = if (isSelected) Palette.accent else MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Medium
        )
    }
}
