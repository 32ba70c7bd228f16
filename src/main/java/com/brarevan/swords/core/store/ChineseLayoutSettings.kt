/*
 * Saves the Chinese keyboard layout choice as a string in shared preferences.
 */
package com.brarevan.swords.core.store

import android.content.SharedPreferences

import com.brarevan.swords.ime.keyboard.ChineseLayout

object ChineseLayoutSettings {
    private const val key = "chineseKeyboardLayout"

    private val prefs: SharedPreferences = SharedDefaults.shared

    var layout: ChineseLayout
        get() = when (prefs.getString(key, null)) {
            "nineKey" -> ChineseLayout.NINE_KEY
            else -> ChineseLayout.QWERTY
        }
        set(value) {
            // Any layout other than NINE_KEY is written as "qwerty".
            prefs.edit()
                .putString(
                    key,
                    if (value == ChineseLayout.NINE_KEY) "nineKey" else "qwerty",
                )
                .apply()
        }
}
