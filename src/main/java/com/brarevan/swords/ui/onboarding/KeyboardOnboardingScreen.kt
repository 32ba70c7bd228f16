/*
 * Builds the persona screens: a market list filtered by category chips, a detail page that shows a
 * persona's prompt and adds it to or removes it from the chosen set, and a manage page that
 * reorders that set. All three read the catalogue from PersonaLibrary and the chosen ids or
 * personas from PersonaSelectionStore. The detail and manage pages write back by passing a whole
 * id list to PersonaSelectionStore.save and then calling onBack. List rows come from item-content
 * helpers that get the list and a row index; the manage page also hands them its mutable working
 * copy.
 */
package com.brarevan.swords.ui.onboarding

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
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.brarevan.swords.R
import com.brarevan.swords.ui.theme.Palette
import com.brarevan.swords.ui.util.KeyboardActivation

/**
 * One page of the guide: the drawable resource id of the screenshot, the heading, the explanatory
 * line and the label of the action button.
 */
private class GuideStep(val image: Int, val title: String, val detail: String, val action: String)

/**
 * The list order is the page order. The action button treats index 0 as the settings page and
 * lastIndex as the finishing page, so moving or adding entries changes which page does what.
 */
private val guideSteps = listOf(
    GuideStep(R.drawable.keyboard_setup_guide_cn_1, "启用轻言键盘", "在系统的输入法设置中打开「轻言键盘」", "去启用"),
    GuideStep(R.drawable.keyboard_setup_guide_cn_2, "切换到轻言键盘", "在任意输入框中点击键盘切换按钮，选择「轻言键盘」", "下一步"),
    GuideStep(R.drawable.keyboard_setup_guide_cn_3, "开始使用", "AI 帮回、润色与风格都在键盘上方的工具栏里", "完成"),
)

/**
 * The guide to enabling and switching to the keyboard. The first step opens the system's
 * input-method settings; the close button and the last step's action end the guide.
 */
@Composable
fun KeyboardOnboardingScreen(onDone: () -> Unit) {
    /**
     * Captured here because the first page's action starts the settings activity from the click
     * handler, outside composition.
     */
    val context = LocalContext.current
    /**
     * Index into guideSteps, starting at the first page. Only the action button changes it, and
     * only upward. It never passes lastIndex, because the last page calls onDone instead of
     * advancing.
     */
    var step by remember { mutableIntStateOf(0) }
    /**
     * Re-read on every recomposition, so a change of step swaps the title, detail, image and
     * button label together.
     */
    val current = guideSteps[step]

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Palette.guideBackground)
            .systemBarsPadding()
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Close button pinned to the right edge. It calls onDone at any step, so it ends the
            // guide the same way the last page's action does.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                IconButton(
                    onClick = onDone,
                    modifier = Modifier
                        .padding(top = 8.dp)
                        .size(36.dp)
                        .background(Color.White.copy(alpha = 0.9f), CircleShape)
                ) {
                    Text("✕", color = Palette.guideCloseIcon, fontWeight = FontWeight.Bold)
                }
            }
            Spacer(Modifier.height(16.dp))
            // One-based counter: step 0 reads as page 1 of 3, and step 2 as page 3 of 3.
            Text(
                "第 ${step + 1} 步，共 ${guideSteps.size} 步",
                color = Color.White.copy(alpha = 0.74f),
                style = MaterialTheme.typography.labelMedium
            )
            Spacer(Modifier.height(8.dp))
            Text(
                current.title,
                color = Color.White,
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(8.dp))
            Text(
                current.detail,
                color = Color.White.copy(alpha = 0.74f),
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(24.dp))
            // weight(1f) gives the screenshot whatever height is left after the texts, spacers and
            // button. ContentScale.Fit keeps the whole picture visible inside that space, and the
            // button stays at the bottom.
            Image(
                painter = painterResource(current.image),
                contentDescription = current.title,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(20.dp)),
                contentScale = ContentScale.Fit
            )
            Spacer(Modifier.height(24.dp))
            Button(
                onClick = {
                    when (step) {
                        // Trace: step 0 opens settings and moves to 1; step 1 falls to else and
                        // moves to 2; step 2 matches lastIndex and calls onDone.
                        0 -> {
                            // The settings screen opens and the guide then advances, whether or
                            // not the user turns the keyboard on there.
                            KeyboardActivation.openInputMethodSettings(context)
                            step = 1
                        }
                        guideSteps.lastIndex -> onDone()
                        else -> step += 1
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Palette.guideActionButton,
                    contentColor = Color.White
                )
            ) {
                Text(current.action, fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.height(32.dp))
        }
    }
}
