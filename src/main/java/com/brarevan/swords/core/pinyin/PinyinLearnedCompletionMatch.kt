/*
 * Grades a learned completion match as None, Recall or HighConfidence.
 */
package com.brarevan.swords.core.pinyin

enum class PinyinLearnedCompletionMatch {
    None,
    Recall,
    HighConfidence,
}
