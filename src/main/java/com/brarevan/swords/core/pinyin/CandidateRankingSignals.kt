/*
 * Holds every score, count, order index and flag recorded for one candidate as a single immutable
 * value, with most flags defaulting to false or zero.
 */
package com.brarevan.swords.core.pinyin

/**
 * rankingCorrectionPenalty defaults to correctionPenalty, so a constructor call with
 * correctionPenalty = 2.0 and no ranking value gives both 2.0. But copy(correctionPenalty = 3.0)
 * keeps the old ranking value, because copy's defaults come from the existing instance.
 */
data class CandidateRankingSignals(
    val preferenceScore: Double,
    val contextScore: Double,
    val sourceTier: Int,
    val matchesRepeatedNegation: Boolean,
    val consumedLength: Int,
    val correctionPenalty: Double,
    val languageCost: Double?,
    val lemmaCount: Int,
    val engineOrder: Int,
    val stableOrder: Int,
    val isSyntheticLearnedCandidate: Boolean,
    val isStronglyPersonalized: Boolean = false,
    val abbreviatedSyllableCount: Int = 0,
    val isUserLearnedCandidate: Boolean = false,
    val isExactLearnedComposition: Boolean = false,
    val isSyntheticComposition: Boolean = false,
    val compositionConfidence: Int = 0,
    val isCorrectionCandidate: Boolean = false,
    val isCorrectedSentenceCandidate: Boolean = false,
    val isHighConfidenceCorrection: Boolean = false,
    val isFullCoverage: Boolean = true,
    val correctionRouteOrder: Int = 0,
    val correctionRouteSentenceLimit: Int = 1,
    val rankingCorrectionPenalty: Double = correctionPenalty
)
