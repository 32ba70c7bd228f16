/*
 * Chooses a full QWERTY or a nine-key keypad for Chinese.
 */
package com.brarevan.swords.ime.keyboard

enum class ChineseLayout {
    QWERTY,
    NINE_KEY,
}
