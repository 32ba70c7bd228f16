/*
 * Opens the settings screen through AppDriver with a recording SoundPool shadow, then flips
 * switches and taps rows. Each test asserts the stored setting, plus where relevant the sound
 * resource that played, the last vibration length, or the shadow DownloadManager's request and the
 * status polled from it. Every test builds a fresh driver, so stored defaults are cleared first.
 */
package com.brarevan.swords.ui.settings

import android.app.DownloadManager
import android.os.Vibrator
import com.brarevan.swords.R
import com.brarevan.swords.SwordsApp
import com.brarevan.swords.core.model.UserGender
import com.brarevan.swords.core.store.AIDataSharingConsentStore
import com.brarevan.swords.core.store.AINextWordPredictionSettings
import com.brarevan.swords.core.store.KeyboardHapticSettings
import com.brarevan.swords.core.store.KeyboardHapticStrength
import com.brarevan.swords.core.store.KeyboardSoundCategory
import com.brarevan.swords.core.store.KeyboardSoundOption
import com.brarevan.swords.core.store.KeyboardSoundSettings
import com.brarevan.swords.core.store.PasteboardSuggestionSettings
import com.brarevan.swords.core.store.UserProfileStore
import com.brarevan.swords.ui.AppDriver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "zh-w360dp-h2000dp", shadows = [RecordingSoundPool::class])
class SettingsScreenTest {
    /**
     * Each call starts a new app on cleared preferences and opens settings from home.
     */
    private fun openSettings() = AppDriver().apply { click("设置") }

    /**
     * The shadow vibrator reports the length of the latest vibration, which the haptics tests
     * read.
     */
    private val vibrator get() = shadowOf(SwordsApp.instance.getSystemService(Vibrator::class.java))

    @Test
    fun keySoundIsChosenAndPreviewed() {
        val app = openSettings()
        // toggle flips the switch nearest to the label's row, so the first flip turns the input
        // sound off from its default.
        app.toggle("输入音")
        assertEquals(KeyboardSoundOption.OFF, KeyboardSoundSettings.sound(KeyboardSoundCategory.INPUT))
        // Turning it back on never stores OFF: the default soft click comes back.
        app.toggle("输入音")
        assertEquals(KeyboardSoundOption.SOFT, KeyboardSoundSettings.sound(KeyboardSoundCategory.INPUT))

        app.click("试听")
        assertTrue(RecordingSoundPool.pools.any { it.wasResourcePlayed(R.raw.key_sound_soft) })
        // The preview is a key's touch-down: it vibrates too while haptics are on.
        assertEquals(10L, vibrator.milliseconds)
    }

    @Test
    fun hapticsTurnOffAndOnAndStepThroughStrengths() {
        val app = openSettings()
        app.toggle("打字震动")
        assertFalse(KeyboardHapticSettings.isEnabled)
        // The strength row still cycles while haptics are off, moving to LEVEL4 with this tap.
        app.click("震动力度")
        assertEquals(KeyboardHapticStrength.LEVEL4, KeyboardHapticSettings.strength)
        // A reading of zero means the strength tap did not vibrate.
        assertEquals("no vibration while haptics are off", 0L, vibrator.milliseconds)

        app.toggle("打字震动")
        assertTrue(KeyboardHapticSettings.isEnabled)
        app.click("震动力度")
        // The next tap goes from LEVEL4 to LEVEL5, and the one after wraps round to LEVEL1.
        assertEquals(KeyboardHapticStrength.LEVEL5, KeyboardHapticSettings.strength)
        assertTrue(app.shows("很强"))
        // With haptics on, the strength tap vibrates for 10 ms.
        assertEquals(10L, vibrator.milliseconds)
        app.click("震动力度")
        assertEquals(KeyboardHapticStrength.LEVEL1, KeyboardHapticSettings.strength)
    }

    @Test
    fun aiSuggestionAndClipboardSwitchesAreStoredApart() {
        val app = openSettings()
        app.toggle("智能预测")
        assertTrue(AINextWordPredictionSettings.isEnabled)
        // Prediction and clipboard suggestion start off and are stored separately, so flipping one
        // leaves the other as it was.
        assertFalse(PasteboardSuggestionSettings.isEnabled)
        app.toggle("剪贴板智能联想")
        assertTrue(PasteboardSuggestionSettings.isEnabled)
        app.toggle("智能预测")
        assertFalse(AINextWordPredictionSettings.isEnabled)
        assertTrue(PasteboardSuggestionSettings.isEnabled)
    }

    @Test
    fun aiConsentIsWithdrawnBySwitchAndGrantedInTheDialog() {
        val app = openSettings()
        // Prediction is switched on first, so its being switched off by the consent withdrawal can
        // be seen.
        app.toggle("智能预测")
        app.toggle("AI 数据处理授权")
        // Withdrawing consent by switch stores DENIED at once, with no dialog.
        assertEquals(AIDataSharingConsentStore.Status.DENIED, AIDataSharingConsentStore.status)
        // Withdrawing consent also stops next-word prediction, and its switch shows that at once.
        assertFalse(AINextWordPredictionSettings.isEnabled)
        app.toggle("智能预测")
        // Prediction can be switched back on here even while consent is denied.
        assertTrue(AINextWordPredictionSettings.isEnabled)

        // With consent denied, the switch opens a dialog: declining keeps DENIED and agreeing
        // stores GRANTED.
        app.toggle("AI 数据处理授权")
        app.click("不允许")
        assertEquals(AIDataSharingConsentStore.Status.DENIED, AIDataSharingConsentStore.status)
        app.toggle("AI 数据处理授权")
        app.click("同意")
        assertEquals(AIDataSharingConsentStore.Status.GRANTED, AIDataSharingConsentStore.status)
    }

    @Test
    fun resetOfLearnedCandidatesIsRequestedOnlyWhenConfirmed() {
        val app = openSettings()
        app.click("清空候选词学习数据")
        // Cancelling the confirm dialog leaves no pending reset request.
        app.click("取消")
        assertNull(AINextWordPredictionSettings.getPendingCandidateLearningResetRequest())
        app.click("清空候选词学习数据")
        app.click("清空")
        assertNotNull(AINextWordPredictionSettings.getPendingCandidateLearningResetRequest())
    }

    @Test
    fun updateDownloadIsEnqueuedAndItsStatusShown() {
        val app = openSettings()
        app.click("应用更新")
        val manager = shadowOf(SwordsApp.instance.getSystemService(DownloadManager::class.java))
        // Exactly one download request is enqueued per tap.
        assertEquals(1, manager.requestCount)
        // The download ID is read from the same preferences file the screen saves it to, with -1
        // if it is missing.
        val id = SwordsApp.instance.getSharedPreferences("app_update_download", 0).getLong("download_id", -1)
        val request = shadowOf(manager.getRequest(id))
        assertEquals("application/vnd.android.package-archive", request.mimeType)

        // Coming back later, the saved download is polled until it ends.
        request.status = DownloadManager.STATUS_RUNNING
        // 512 of 2048 bytes is 25%, the percentage the status text must show.
        request.bytesSoFar = 512
        request.totalSize = 2048
        // Leaving and reopening settings makes the screen pick up the saved download and start
        // polling it.
        app.back()
        app.click("设置")
        // waitFor settles and sleeps in real time for up to 50 rounds, because polling runs off
        // the looper.
        assertTrue(app.waitFor("正在下载 25%"))
        // Switching the shadow request to successful must change the polled status to the finished
        // text.
        request.status = DownloadManager.STATUS_SUCCESSFUL
        assertTrue(app.waitFor("下载完成，可以安装"))
        assertTrue(app.shows("立即安装"))
    }

    @Test
    fun genderIsChosenAndCleared() {
        val app = openSettings()
        app.click("管理性别")
        app.click("女")
        assertEquals(UserGender.FEMALE, UserProfileStore.gender)
        app.click("男")
        assertEquals(UserGender.MALE, UserProfileStore.gender)
        // Each gender option is stored on click, and the reselect row clears the stored gender to
        // null.
        app.click("重新选择")
        assertNull(UserProfileStore.gender)
    }
}
