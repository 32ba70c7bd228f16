package com.brarevan.swords.core.store

import com.brarevan.swords.R

/**
 * Keyboard sound choice: `null` (off), or one of three raw resource ids.
 */
enum class KeyboardSoundOption(val resId: Int?) {
    /** Silent — no resource. */
    OFF(null),

    /**
     * Saved by lowercased name; renaming a constant resets saved selections.
     */
    SOFT(R.raw.key_sound_soft),

    CRISP(R.raw.key_sound_crisp),

    ROUND(R.raw.key_sound_round);
}
