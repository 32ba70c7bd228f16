/*
 * Holds one candidate's text, pinyin key, initials, consumed-input counts and ranking signals;
 * data-class equality compares all nine fields, including the nullable sourceIndex.
 */
package com.brarevan.swords.core.pinyin

data class PinyinRankingCandidate(
    val identity: String,
    val sourceIndex: Int?,
    val text: String,
    val pinyinKey: String,
    val initials: String,
    val consumedLength: Int,
    val consumedSyllableCount: Int,
    val abbreviatedSyllableCount: Int,
    val signals: CandidateRankingSignals,
)
