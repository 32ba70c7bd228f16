/*
 * Shows two suggestion switches, one for AI next-word prediction and one for clipboard
 * suggestions. Each toggle updates the caller's MutableState, which drives the checked state, and
 * then writes the same value to its own settings object.
 */
package com.brarevan.swords.ui.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brarevan.swords.core.store.AINextWordPredictionSettings
import com.brarevan.swords.core.store.PasteboardSuggestionSettings
import com.brarevan.swords.ui.components.SectionTitle

internal class SuggestionSection(
    private val aiPrediction: MutableState<Boolean>,
    private val pasteboard: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        SectionTitle("智能功能")
        // The MutableState is set before the settings write, and the switch reflects that state
        // rather than re-reading the stored setting.
        SettingSwitch(
            title = "AI 候选词",
            subtitle = "根据上文预测下一个词",
            checked = aiPrediction.value,
            onCheckedChange = {
                aiPrediction.value = it
                AINextWordPredictionSettings.isEnabled = it
            },
        )
        Spacer(Modifier.height(12.dp))
        SettingSwitch(
            title = "剪贴板建议",
            subtitle = "打开键盘时提示粘贴",
            checked = pasteboard.value,
            onCheckedChange = {
                pasteboard.value = it
                PasteboardSuggestionSettings.isEnabled = it
            },
        )
    }
}
