/*
 * Pairs a candidate with its correction penalties, ordering positions and composition flags;
 * data-class equality and hashing compare every field.
 */
package com.brarevan.swords.core.pinyin

data class PinyinCandidateSource(
    val candidate: PinyinCandidate,
    val correctionPenalty: Double,
    val rankingCorrectionPenalty: Double,
    val allowsCrossInputPromotion: Boolean,
    val sourceOrder: Int,
    val engineOrder: Int,
    val isSyntheticComposition: Boolean,
    val compositionConfidence: Int,
)
