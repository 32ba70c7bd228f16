package com.brarevan.swords.ui.settings

import android.widget.EditText
import androidx.core.graphics.ColorUtils
import com.brarevan.swords.KeyboardOnField
import com.brarevan.swords.core.store.KeyboardThemeSettings
import com.brarevan.swords.core.theme.KeyboardTheme
import com.brarevan.swords.core.theme.KeyboardThemes
import com.brarevan.swords.ime.SweetWordsIME
import com.brarevan.swords.ime.keyboard.KeyDef
import com.brarevan.swords.ui.AppDriver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** What is picked in the app's screens is what the keyboard service then uses. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "zh-w360dp-h2000dp")
class KeyboardFollowsSettingsTest {
    /** Starts the keyboard on a text field of a host activity, as the system does, and stops it after. */
    private fun withKeyboard(block: (SweetWordsIME, EditText) -> Unit) {
        val keyboard = KeyboardOnField()
        try {
            block(keyboard.ime, keyboard.field)
        } finally {
            keyboard.service.destroy()
        }
    }

    @Test
    fun chineseLayoutSwitchedInSettingsIsTheKeyboards() {
        val app = AppDriver()
        app.click("设置")
        app.click("拼音九宫格")
        assertTrue(app.shows("9键模式"))
        withKeyboard { ime, field ->
            ime.onKey(KeyDef.Digit("6"))
            ime.onKey(KeyDef.Digit("4"))
            // Nine-key digits spell pinyin.
            assertTrue(field.text.toString(), field.text.isNotEmpty() && field.text.all { it in 'a'..'z' || it == '\'' })
        }
    }

    @Test
    fun themePickedInTheMarketIsWhatTheKeyboardDraws() {
        val app = AppDriver()
        app.click("键盘皮肤")
        val before = KeyboardThemeSettings.selected
        val picked = KeyboardThemes.all.first { it.id != before.id }
        app.click("启用皮肤")
        // The keyboard paints its window and navigation bar in the last colour of its theme's background.
        fun navColor(theme: KeyboardTheme) = ColorUtils.setAlphaComponent(theme.palette.background.colors.last().resolve(false), 255)
        assertNotEquals(navColor(before), navColor(picked))
        withKeyboard { ime, _ ->
            assertEquals(navColor(picked), ime.window.window!!.navigationBarColor)
        }
    }
}
