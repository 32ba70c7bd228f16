/*
 * Checks that the selected keyboard theme is stored by id in shared defaults, that an unknown
 * stored id falls back to the default theme, and that dark mode follows the night resource
 * qualifier.
 */
package com.brarevan.swords.core.store

import com.brarevan.swords.clearDefaults
import com.brarevan.swords.core.theme.KeyboardThemes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class KeyboardThemeSettingsTest {
    @Test
    fun selectsAndPersistsTheme() {
        // Defaults are cleared inside this test, so the first read finds no stored id and gets
        // playfulDoodle.
        clearDefaults()
        assertEquals("playfulDoodle", KeyboardThemeSettings.selected.id)
        KeyboardThemeSettings.select(KeyboardThemes.custardPudding)
        assertEquals("custardPudding", SharedDefaults.shared.getString("selectedKeyboardTheme", null))
        assertEquals(KeyboardThemes.custardPudding, KeyboardThemeSettings.selected)
        SharedDefaults.shared.edit().putString("selectedKeyboardTheme", "gone").commit()
        assertEquals(KeyboardThemes.default, KeyboardThemeSettings.selected)
    }

    @Test
    fun darkModeFollowsNightQualifier() {
        assertFalse(KeyboardThemeSettings.isDarkMode(RuntimeEnvironment.getApplication()))
        // Robolectric starts without the night qualifier; adding it changes the application's
        // configuration, so isDarkMode then reads true.
        RuntimeEnvironment.setQualifiers("+night")
        assertTrue(KeyboardThemeSettings.isDarkMode(RuntimeEnvironment.getApplication()))
    }
}
