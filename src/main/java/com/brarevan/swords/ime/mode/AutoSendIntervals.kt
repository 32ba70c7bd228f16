/*
 * Selectable auto-send delays in seconds, with 3 as the default.
 */
package com.brarevan.swords.ime.mode

object AutoSendIntervals {
    val all = listOf(1, 3, 5, 10)
    const val defaultSeconds = 3
}
