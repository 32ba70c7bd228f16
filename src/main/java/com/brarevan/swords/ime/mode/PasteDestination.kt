/*
 * Names the two destinations, REPLY and ANALYSIS, for pasted content.
 */
package com.brarevan.swords.ime.mode

enum class PasteDestination {
    REPLY,
    ANALYSIS,
}
