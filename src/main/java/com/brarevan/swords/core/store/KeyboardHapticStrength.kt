package com.brarevan.swords.core.store

/**
 * Five-step keyboard haptic feedback intensity (level 1-5, LEVEL3 default).
 */
enum class KeyboardHapticStrength(val level: Int) {
    /**
     * Levels are persisted by number; LEVEL1 maps to amplitude 51 and LEVEL3 to 153 (level * 255 /
     * 5).
     */
    LEVEL1(1),
    LEVEL2(2),
    LEVEL3(3),
    LEVEL4(4),
    LEVEL5(5);

    /** Intensity on [0,1]: `level / 5`. */
    val intensity: Float get() = level / 5f

    /**
     * Amplitude on [1,255]. Linear `level * 255 / 5` mapping, which
     * hits `255` exactly at LEVEL5.
     */
    val amplitude: Int get() = ((level * 255) / 5).coerceIn(1, 255)

    /** Shown in settings: 很轻, 轻, 适中, 强, 很强. */
    val label: String get() = listOf("很轻", "轻", "适中", "强", "很强")[level - 1]

    /** The next stronger level; after LEVEL5 it starts again at LEVEL1. */
    fun next(): KeyboardHapticStrength = entries[(ordinal + 1) % entries.size]

    companion object {
        /** Reverse lookup. Falls back to LEVEL3 (the default) on unknown input. */
        fun fromLevel(level: Int): KeyboardHapticStrength = values().firstOrNull { it.level == level }
            ?: LEVEL3
    }
}
