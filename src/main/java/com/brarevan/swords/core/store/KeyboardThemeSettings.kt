/*
 * Stores the chosen keyboard theme by id in shared preferences and resolves it through
 * KeyboardThemes on each read; the night-mode check reads the context's configuration and touches
 * no stored state.
 */
package com.brarevan.swords.core.store

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration

import com.brarevan.swords.core.theme.KeyboardTheme
import com.brarevan.swords.core.theme.KeyboardThemes

/**
 * Persistent selection of the active keyboard theme.
 */
object KeyboardThemeSettings {
    private val prefs: SharedPreferences = SharedDefaults.shared
    private const val selectedKey = "selectedKeyboardTheme"

    /**
     * Currently selected theme. Defaults to [KeyboardThemes.default].
     */
    val selected: KeyboardTheme
        get() = KeyboardThemes.byId(prefs.getString(selectedKey, null) ?: KeyboardThemes.default.id)

    fun select(theme: KeyboardTheme) {
        prefs.edit().putString(selectedKey, theme.id).apply()
    }

    /**
     * Reads the system night-mode bit.
     */
    fun isDarkMode(context: Context): Boolean {
        // Masking uiMode keeps only the night bits, so other flags packed into uiMode, such as the
        // UI type, don't affect the comparison.
        return (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
    }
}
