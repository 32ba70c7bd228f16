/*
 * Shows the AI data consent switch, using caller-owned MutableState for both the consent status
 * and the dialog flag.
 */
package com.brarevan.swords.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.brarevan.swords.core.store.AIDataSharingConsentStore
import com.brarevan.swords.ui.components.SectionTitle

internal class AiDataConsentSection(
    private val aiConsent: MutableState<AIDataSharingConsentStore.Status>,
    private val showConsentDialog: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        SectionTitle("隐私与 AI 数据")
        // The switch is on only for GRANTED; any other status shows it as off.
        val isConsentOn = aiConsent.value == AIDataSharingConsentStore.Status.GRANTED
        SettingSwitch(
            title = "AI 数据处理授权",
            subtitle = "授权后，主动使用 AI 功能时才会发送数据",
            checked = isConsentOn,
            onCheckedChange = {
                if (it) {
                    // Turning the switch on only raises the dialog flag; the consent status is not
                    // changed here.
                    showConsentDialog.value = true
                } else {
                    // Turning it off denies at once, then copies the store's status back so the
                    // switch follows the store.
                    AIDataSharingConsentStore.deny()
                    aiConsent.value = AIDataSharingConsentStore.status
                }
            },
        )
    }
}
