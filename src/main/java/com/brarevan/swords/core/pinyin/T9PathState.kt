/*
 * Immutable record of a T9 path's key position, abbreviation count and pinyin keys.
 */
package com.brarevan.swords.core.pinyin

internal class T9PathState(
    val keyPosition: Int,
    val abbreviatedSyllableCount: Int,
    val pinyinKey: String,
    val segmentedPinyinKey: String,
)
