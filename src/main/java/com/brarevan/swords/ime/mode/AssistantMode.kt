/*
 * Lists the four assistant modes and stores the last chosen one as its integer rawValue under a
 * fixed key in SharedDefaults.standard, read back through lastSelected.
 */
package com.brarevan.swords.ime.mode

import com.brarevan.swords.core.store.SharedDefaults

enum class AssistantMode(
    val rawValue: Int,
) {
    KEYBOARD(0),
    REPLY(1),
    POLISH(2),
    ANALYSIS(3);

    fun saveAsLastSelected() {
        SharedDefaults.standard.edit().putInt(lastSelectedModeKey, rawValue).apply()
    }

    companion object {
        private const val lastSelectedModeKey = "lastSelectedAssistantMode"

        val lastSelected: AssistantMode
            get() {
                val savedRaw = SharedDefaults.standard.getInt(lastSelectedModeKey, -1)
                // An unset key (-1) or a stored number that matches no entry falls back to
                // KEYBOARD.
                return entries.firstOrNull { it.rawValue == savedRaw } ?: KEYBOARD
            }
    }
}
