/*
 * Lists three layouts; KeyIntent uses QWERTY when no layout is given.
 */
package com.brarevan.swords.core.theme

enum class KeyLayout {
    QWERTY,
    NINE_KEY,
    AI_REPLY_SIDEBAR
}
