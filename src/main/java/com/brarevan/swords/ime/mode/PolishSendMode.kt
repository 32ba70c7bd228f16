/*
 * Three send modes, each carrying an integer rawValue from 0 to 2.
 */
package com.brarevan.swords.ime.mode

enum class PolishSendMode(
    val rawValue: Int,
) {
    MANUAL(0),
    TAP_TO_SEND(1),
    AUTO_SEND(2),
}
