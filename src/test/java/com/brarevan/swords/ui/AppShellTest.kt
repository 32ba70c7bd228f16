/*
 * Drives MainActivity through AppDriver in a Chinese locale and checks each flow against the
 * stores it should write. Profile onboarding records consent and the persona and scene picks, then
 * ends on the keyboard guide. The guide fires the input-method settings intent, and the home card
 * hides once the keyboard is enabled on return. The home screen's trial card sends text, and each
 * feature card opens its screen, with back returning home. Each test builds its own AppDriver,
 * which clears stored preferences first, so no store state carries between tests.
 */
package com.brarevan.swords.ui

import android.provider.Settings
import com.brarevan.swords.SwordsApp
import com.brarevan.swords.core.model.PersonaLibrary
import com.brarevan.swords.core.store.AIDataSharingConsentStore
import com.brarevan.swords.core.store.PersonaSelectionStore
import com.brarevan.swords.core.store.PolishSceneSelectionStore
import com.brarevan.swords.core.store.UserProfileStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The qualifiers load the Chinese resources whose labels the tests click by exact text, on a 360dp
 * by 2000dp screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "zh-w360dp-h2000dp")
class AppShellTest {
    @Test
    fun profileOnboardingGrantsConsentSavesPicksAndLandsOnTheKeyboardGuide() {
        // Not onboarded starts on profile onboarding, and keyboard off makes the flow end on the
        // keyboard guide that the last assertion looks for.
        val app = AppDriver(onboarded = false, keyboardEnabled = false)
        // Declining only explains; consent stays unasked and the page stays.
        app.click("不同意")
        // shows is a substring match, so any label containing this text passes.
        assertTrue(app.shows("需要你的同意"))
        app.click("我知道了")
        // Status stays UNKNOWN because the decline path only shows an explanation and records
        // nothing.
        assertEquals(AIDataSharingConsentStore.Status.UNKNOWN, AIDataSharingConsentStore.status)

        app.click("同意并继续")
        // Consent is stored at this click, before any persona or scene is picked.
        assertEquals(AIDataSharingConsentStore.Status.GRANTED, AIDataSharingConsentStore.status)
        val persona = PersonaLibrary.all.first()
        // click matches a node's whole label, so the persona name must be a label on its own.
        app.click(persona.name)
        app.click("下一步")
        val scene = PolishSceneSelectionStore.allScenes().last()
        app.click(scene.name)
        app.click("完成")

        // Only the one clicked persona ends up selected.
        assertEquals(setOf(persona.id), PersonaSelectionStore.selectedIDs())
        val scenes = PolishSceneSelectionStore.selectedIDs()
        assertTrue(scene.id in scenes)
        // One scene was clicked, yet at least five non-general IDs are stored, so finishing tops
        // the picks up.
        assertTrue("topped up to five picks: $scenes", (scenes - "general").size >= 5)
        assertTrue(UserProfileStore.hasCompletedOnboarding)
        assertTrue(app.shows("启用轻言键盘"))
    }

    @Test
    fun keyboardGuideOpensInputMethodSettingsAndGoesHomeWhenDone() {
        val app = AppDriver(keyboardEnabled = false)
        app.click("去启用")
        // nextStartedActivity returns the latest intent the app started, which must carry the
        // input-method settings action.
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(SwordsApp.instance as android.app.Application).nextStartedActivity.action)
        app.click("下一步")
        app.click("完成")
        assertTrue(app.shows("我的键盘"))
        // Home still offers the guide card while the keyboard is off.
        assertTrue(app.shows("去启用键盘"))
        // Back from system settings with the keyboard switched on, the card is gone.
        app.controller.pause().stop()
        app.enableKeyboard(true)
        app.controller.restart().resume()
        // The controller calls do not run AppDriver's layout pass, so settle is needed before
        // reading the screen.
        app.settle()
        assertFalse(app.shows("去启用键盘"))
    }

    @Test
    fun homeFeatureCardsOpenTheirScreensAndTheTrialCardSends() {
        val app = AppDriver()
        // With the keyboard enabled by default, the guide card is absent from the start.
        assertFalse(app.shows("去启用键盘"))
        app.type("", "洗完了吗")
        app.click("发送")
        // The sent text must appear somewhere on screen after sending.
        assertTrue(app.shows("洗完了吗"))

        // Each pair is a home card's label and a label found on the screen it opens.
        listOf(
            "聊天风格管理" to "保存",
            "自定义消息" to "自定义短语",
            "键盘皮肤" to "启用皮肤",
            "键盘模式" to "中文键盘布局",
            "设置" to "清空候选词学习数据",
        ).forEach { (card, screen) ->
            app.click(card)
            // The card label is the failure message, so a failing run names the card.
            assertTrue(card, app.shows(screen))
            app.back()
            // The trial card's label confirms that back returned to home.
            assertTrue(app.shows("键盘试用"))
        }
    }
}
