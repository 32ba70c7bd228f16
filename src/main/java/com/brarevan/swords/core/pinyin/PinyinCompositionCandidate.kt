/*
 * Immutable value describing composed text with its pinyin key, syllable counts and scoring
 * figures; data-class equality covers all nine fields.
 */
package com.brarevan.swords.core.pinyin

data class PinyinCompositionCandidate(
    val text: String,
    val canonicalPinyinKey: String,
    val initials: String,
    val consumedSyllableCount: Int,
    val abbreviatedSyllableCount: Int,
    val languageCost: Double,
    val boundarySupport: Int,
    val decoderRank: Int,
    val splitImbalance: Int,
)
