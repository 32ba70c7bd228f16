/*
 * Five pages of the reply flow; declaration order sets each ordinal.
 */
package com.brarevan.swords.ime.mode

enum class ReplyPage {
    COMPOSE,
    UNDERSTAND,
    GREETING_TYPES,
    GREETING_OPTIONS,
    OPENING_LINES,
}
