/*
 * Keeps one sound option per category in shared preferences, storing the lowercased option name
 * and falling back to the category default on read.
 */
package com.brarevan.swords.core.store

import android.content.SharedPreferences

object KeyboardSoundSettings {
    private val prefs: SharedPreferences = SharedDefaults.shared

    /** Returns the configured sound for [category], or its default when unset. */
    fun sound(category: KeyboardSoundCategory): KeyboardSoundOption {
        val stored = prefs.getString(key(category), null)
            ?: return category.defaultSound
        // Matching ignores case, so "SOFT" and "soft" both give SOFT; a stored name matching no
        // option gives the category default instead.
        return KeyboardSoundOption.values().firstOrNull { it.name.equals(stored, ignoreCase = true) }
            ?: category.defaultSound
    }

    fun setSound(sound: KeyboardSoundOption, category: KeyboardSoundCategory) {
        prefs.edit().putString(key(category), sound.name.lowercase()).apply()
    }

    private fun key(category: KeyboardSoundCategory): String =
        "keyboardSound.${category.name.lowercase()}"
}
