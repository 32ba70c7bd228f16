/*
 * Mutable T9 path result that starts invalid, with zero counts and empty strings.
 */
package com.brarevan.swords.core.pinyin

internal class T9ResolvedPath(
    var valid: Boolean = false,
    var consumedKeyLength: Int = 0,
    var abbreviatedSyllableCount: Int = 0,
    var pinyinKey: String = "",
    var segmentedPinyinKey: String = "",
    var initials: String = "",
)
