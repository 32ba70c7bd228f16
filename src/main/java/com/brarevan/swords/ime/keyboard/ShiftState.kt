package com.brarevan.swords.ime.keyboard

enum class ShiftState {
    LOWER,
    UPPER_ONCE,
    CAPS_LOCKED;

    /**
     * Both UPPER_ONCE and CAPS_LOCKED report true, and only LOWER reports false.
     */
    val usesUppercase: Boolean get() = this != LOWER
}
