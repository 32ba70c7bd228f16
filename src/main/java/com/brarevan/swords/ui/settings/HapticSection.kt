/*
 * Shows the haptic settings: an on/off switch and, only while it is enabled, a strength row and
 * slider. Each change updates the caller's MutableState, which drives redraws, and writes the same
 * value to KeyboardHapticSettings. A strength change also plays a vibration at the new amplitude
 * as a preview.
 */
package com.brarevan.swords.ui.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brarevan.swords.core.store.KeyboardHapticSettings
import com.brarevan.swords.core.store.KeyboardHapticStrength
import com.brarevan.swords.ime.feedback.KeyboardFeedback
import com.brarevan.swords.ui.components.SectionTitle
import kotlin.math.roundToInt

internal class HapticSection(
    private val feedback: KeyboardFeedback,
    private val hapticEnabled: MutableState<Boolean>,
    private val hapticStrength: MutableState<KeyboardHapticStrength>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        SectionTitle("触感反馈")
        SettingSwitch(
            title = "按键震动",
            checked = hapticEnabled.value,
            onCheckedChange = {
                hapticEnabled.value = it
                KeyboardHapticSettings.isEnabled = it
            },
        )
        // While haptics are disabled, the strength row and slider are not composed, and the stored
        // strength is left unchanged.
        if (hapticEnabled.value) {
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "强度",
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    hapticStrength.value.level.toString(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // The lambda is remembered per feedback instance, so the slider keeps the same
            // callback across recompositions. It reads hapticStrength when called, so it always
            // compares against the latest value.
            val setHapticStrength = remember(feedback) {
                { level: Float ->
                    val next = KeyboardHapticStrength.fromLevel(level.roundToInt())
                    // The slider reports fractional values while dragging. Rounding first (for
                    // example, 2.6 becomes 3) and then comparing means the save and the vibration
                    // happen only when the rounded level changes.
                    if (next != hapticStrength.value) {
                        hapticStrength.value = next
                        KeyboardHapticSettings.strength = next
                        feedback.vibrate(next.amplitude)
                    }
                }
            }
            // A range of 1 to 5 with 3 steps gives five stops: 1, 2, 3, 4 and 5.
            Slider(
                value = hapticStrength.value.level.toFloat(),
                onValueChange = setHapticStrength,
                valueRange = 1f..5f,
                steps = 3,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
