package com.brarevan.swords.core.store

/**
 * Per-category keyboard sound slot, each with its default sound.
 */
enum class KeyboardSoundCategory(val defaultSound: KeyboardSoundOption) {
    /**
     * Lowercased names form the preference keys, so renaming resets stored choices.
     */
    INPUT(KeyboardSoundOption.SOFT),
    FUNCTION(KeyboardSoundOption.CRISP),
    CONFIRMATION(KeyboardSoundOption.ROUND);
}
