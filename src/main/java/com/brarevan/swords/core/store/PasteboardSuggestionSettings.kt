/*
 * Stores one on/off flag for pasteboard suggestions in shared preferences; an absent key reads as
 * false, and each write is applied asynchronously.
 */
package com.brarevan.swords.core.store

import android.content.SharedPreferences

object PasteboardSuggestionSettings {
    private const val key = "pasteboardSuggestionEnabled"
    private val prefs: SharedPreferences = SharedDefaults.shared

    /** Off by default. */
    var isEnabled: Boolean
        get() = if (prefs.contains(key)) prefs.getBoolean(key, false) else false
        set(value) { prefs.edit().putBoolean(key, value).apply() }
}
