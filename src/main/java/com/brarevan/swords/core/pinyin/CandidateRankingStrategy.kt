/*
 * Scores and orders pinyin input candidates from their CandidateRankingSignals, and decides which
 * corrected, abbreviated, decoded or learned candidates are admitted or demoted. compareSignals is
 * the ordering entry point. It checks coarse keys in turn (source tier, consumed length, strong
 * personalization, composition confidence) and only then falls to rankingScore. rankingScore is
 * one point scale where preference and context add, and correction, abbreviation, language cost
 * and engine order subtract. The admission predicates share correctionRouteScore, so a correction
 * is measured in the same points as language cost. The object holds no state, and each function
 * depends only on its arguments.
 */
package com.brarevan.swords.core.pinyin

internal object CandidateRankingStrategy {
    // Lower tiers sort first.
    fun sourceTier(
        fullCoverage: Boolean,
        exactInput: Boolean,
        allowsCrossInputPromotion: Boolean = false,
        isAbbreviatedCorrection: Boolean = false,
    ): Int = if (fullCoverage) {
        // With full coverage, exact input or an allowed cross-input promotion gives tier 0, an
        // abbreviated correction drops to tier 3 alongside partial inexact input, and any other
        // full match gets tier 1. Partial exact input gets tier 2.
        when {
            exactInput || allowsCrossInputPromotion -> 0
            isAbbreviatedCorrection -> 3
            else -> 1
        }
    } else if (exactInput) {
        2
    } else {
        3
    }

    /**
     * Demotes only a multi-lemma, fully covering exact-input sentence that either has a learned
     * full-spelling completion or has abbreviated syllables while an exact full whole-lemma
     * exists. Strong personalization blocks the demotion. Because && binds tighter than ||, the
     * learned-completion flag alone satisfies the middle condition.
     */
    fun shouldDemoteAbbreviatedSentenceCandidate(
        fullCoverage: Boolean,
        exactInput: Boolean,
        lemmaCount: Int,
        abbreviatedSyllableCount: Int,
        hasExactFullWholeLemma: Boolean,
        hasLearnedFullSpellingCompletion: Boolean = false,
        isStronglyPersonalized: Boolean,
    ): Boolean = fullCoverage &&
        exactInput &&
        lemmaCount > 1 &&
        (hasLearnedFullSpellingCompletion || hasExactFullWholeLemma && abbreviatedSyllableCount > 0) &&
        !isStronglyPersonalized

    fun shouldIncludeDecodedCandidate(exactInput: Boolean, lemmaCount: Int): Boolean = true

    /**
     * Expanded exact sentences are used only when raw input quality is poor and the best
     * full-coverage language cost is finite and in [0, 18000). A null, NaN or negative cost
     * disables them.
     */
    fun shouldUseExpandedExactSentenceCandidates(
        rawInputQualityIsGood: Boolean,
        bestFullLanguageCost: Double?,
    ): Boolean = !rawInputQualityIsGood &&
        bestFullLanguageCost != null &&
        bestFullLanguageCost.isFinite() &&
        bestFullLanguageCost >= 0.0 &&
        bestFullLanguageCost < MAX_EXPANDED_EXACT_SENTENCE_LANGUAGE_COST

    /**
     * The candidate must consume the whole input and have either no abbreviated syllables or a mix
     * of abbreviated and full ones. An all-abbreviated match, such as 3 of 3 syllables, fails.
     */
    fun isRawQualityCandidate(
        inputLength: Int,
        consumedLength: Int,
        consumedSyllableCount: Int,
        abbreviatedSyllableCount: Int,
    ): Boolean = consumedLength >= inputLength &&
        (
            abbreviatedSyllableCount == 0 ||
                isMixedAbbreviation(consumedSyllableCount, abbreviatedSyllableCount)
            )

    fun shouldAllowCrossInputPromotion(
        rawInputQualityIsGood: Boolean,
        substitutions: Int,
        correctionPenalty: Double,
        maximumSingleEditPenalty: Double,
        isStructurallySafeSingleNeighborCorrection: Boolean = true,
        isHighConfidenceSecondNeighborCorrection: Boolean,
    ): Boolean {
        // Good raw input never takes a cross-input promotion.
        if (rawInputQualityIsGood) return false
        // Because && binds tighter than ||, this passes for a structurally safe
        // single-substitution correction whose finite penalty lies in [0,
        // maximumSingleEditPenalty], or for a high-confidence second-neighbor correction on its
        // own.
        return substitutions <= 1 &&
            correctionPenalty.isFinite() &&
            correctionPenalty >= 0.0 &&
            correctionPenalty <= maximumSingleEditPenalty &&
            isStructurallySafeSingleNeighborCorrection ||
            isHighConfidenceSecondNeighborCorrection
    }

    fun isStructurallySafeSingleNeighborCorrection(
        hasExactFullCandidate: Boolean,
        fullCoverage: Boolean,
        lemmaCount: Int,
        consumedSyllableCount: Int,
        abbreviatedSyllableCount: Int,
    ): Boolean {
        // Used only in the last alternative below.
        val exactSyllableCount = consumedSyllableCount - abbreviatedSyllableCount
        val mixedAbbreviationIsSafe =
            abbreviatedSyllableCount == 0 ||
                isMixedAbbreviation(consumedSyllableCount, abbreviatedSyllableCount)
        // Example: 3 consumed syllables with 1 abbreviated across 2 lemmas is safe because 2
        // syllables are exact. With 2 abbreviated, it passes only if an exact full candidate
        // exists.
        return fullCoverage &&
            lemmaCount > 0 &&
            consumedSyllableCount > 0 &&
            mixedAbbreviationIsSafe &&
            (
                hasExactFullCandidate ||
                    lemmaCount == 1 ||
                    abbreviatedSyllableCount == 0 ||
                    exactSyllableCount >= 2
                )
    }

    fun isHighConfidenceSecondNeighborCorrection(
        rawInputQualityIsGood: Boolean,
        bestExactFullLanguageCost: Double?,
        fullCoverage: Boolean,
        lemmaCount: Int,
        consumedSyllableCount: Int,
        abbreviatedSyllableCount: Int,
        substitutions: Int,
        correctionPenalty: Double,
        admissionCorrectionPenalty: Double,
        languageCost: Double,
    ): Boolean {
        // Admits only exactly two substitutions on a fully covering, non-empty match when raw
        // quality is not good. The ranking penalty is capped at 1.7, while the admission penalty
        // and language cost need only be finite and non-negative.
        if (rawInputQualityIsGood ||
            !fullCoverage ||
            lemmaCount <= 0 ||
            consumedSyllableCount <= 0 ||
            substitutions != 2 ||
            !correctionPenalty.isFinite() ||
            correctionPenalty < 0.0 ||
            correctionPenalty > MAX_HIGH_CONFIDENCE_CORRECTION_PENALTY ||
            !admissionCorrectionPenalty.isFinite() ||
            admissionCorrectionPenalty < 0.0 ||
            !languageCost.isFinite() ||
            languageCost < 0.0
        ) {
            return false
        }

        val exactSyllableCount = consumedSyllableCount - abbreviatedSyllableCount
        // Abbreviation is tolerated only when mixed and backed by either a single lemma or at
        // least two exact syllables.
        val abbreviatedSecondEditIsSafe =
            abbreviatedSyllableCount == 0 ||
                isMixedAbbreviation(consumedSyllableCount, abbreviatedSyllableCount) &&
                (lemmaCount == 1 || exactSyllableCount >= 2)
        if (!abbreviatedSecondEditIsSafe) return false

        // The score uses the admission penalty, not correctionPenalty, so the cap above and this
        // score can rest on different penalties.
        val correctedRouteScore = correctionRouteScore(
            languageCost = languageCost,
            correctionPenalty = admissionCorrectionPenalty,
            abbreviatedSyllableCount = abbreviatedSyllableCount,
        )
        // Without an exact full baseline, only a single-lemma correction within the 18000 ceiling
        // passes. Otherwise the correction must beat the exact cost by at least 2000: exact 9000
        // against a route score of 6760 leaves 2240 and passes.
        return if (bestExactFullLanguageCost == null) {
            lemmaCount == 1 && correctedRouteScore <= MAX_EXPANDED_EXACT_SENTENCE_LANGUAGE_COST
        } else {
            bestExactFullLanguageCost.isFinite() &&
                bestExactFullLanguageCost >= 0.0 &&
                bestExactFullLanguageCost - correctedRouteScore >=
                MIN_CORRECTED_SENTENCE_LANGUAGE_ADVANTAGE
        }
    }

    /**
     * Language cost plus penalty × 3200 plus 160 per abbreviated syllable, with negative penalty
     * and count clamped to zero. For example, 5000, 0.5 and 1 give 5000 + 1600 + 160 = 6760.
     * languageCost itself is not clamped, so callers check it first.
     */
    fun correctionRouteScore(
        languageCost: Double,
        correctionPenalty: Double,
        abbreviatedSyllableCount: Int,
    ): Double = languageCost +
        correctionPenalty.coerceAtLeast(0.0) * CORRECTION_PENALTY_MULTIPLIER +
        abbreviatedSyllableCount.coerceAtLeast(0) * CORRECTED_ABBREVIATED_SYLLABLE_COST

    /**
     * An engine candidate index alone admits the candidate. Otherwise it needs full coverage, more
     * than one lemma and a finite, non-negative language cost.
     */
    fun shouldIncludeCorrectedDecodedCandidate(
        hasEngineCandidateIndex: Boolean,
        fullCoverage: Boolean,
        lemmaCount: Int,
        languageCost: Double,
    ): Boolean = hasEngineCandidateIndex ||
        fullCoverage &&
        lemmaCount > 1 &&
        languageCost.isFinite() &&
        languageCost >= 0.0

    fun shouldExploreCorrectedSentence(
        signals: CandidateRankingSignals,
        bestExactFullLanguageCost: Double?,
    ): Boolean {
        // Strong personalization or a context score of at least 600 is enough on its own, before
        // any correction checks.
        if (signals.isStronglyPersonalized ||
            signals.contextScore >= MIN_CORRECTED_SENTENCE_CONTEXT_SCORE
        ) {
            return true
        }
        if (!signals.isHighConfidenceCorrection) return false
        val languageCost = signals.languageCost
        if (languageCost == null || !languageCost.isFinite() || languageCost < 0.0) return false
        val correctionRouteScore = correctionRouteScore(
            languageCost = languageCost,
            correctionPenalty = signals.correctionPenalty,
            abbreviatedSyllableCount = signals.abbreviatedSyllableCount,
        )
        // Unlike isHighConfidenceSecondNeighborCorrection, the no-baseline case requires zero
        // abbreviated syllables rather than a single lemma.
        return if (bestExactFullLanguageCost == null) {
            signals.abbreviatedSyllableCount == 0 &&
                correctionRouteScore <= MAX_EXPANDED_EXACT_SENTENCE_LANGUAGE_COST
        } else {
            bestExactFullLanguageCost - correctionRouteScore >=
                MIN_CORRECTED_SENTENCE_LANGUAGE_ADVANTAGE
        }
    }

    /**
     * Requires immediate recall, a canonical full spelling, typed input of at least 4 characters,
     * and a learned input longer than the typed input but at most twice as long. For example, 4
     * typed against 8 learned passes, while 4 against 9 fails.
     */
    fun isHighConfidenceLearnedCompletion(
        inputLength: Int,
        learnedInputLength: Int,
        matchesCanonicalFullSpelling: Boolean,
        qualifiesForImmediateRecall: Boolean,
    ): Boolean = qualifiesForImmediateRecall &&
        matchesCanonicalFullSpelling &&
        inputLength >= 4 &&
        learnedInputLength > inputLength &&
        inputLength * 2 >= learnedInputLength

    // Matches a trailing "X不X" pattern whose two X characters share the same initial.
    fun matchesRepeatedNegation(text: String, initials: String): Boolean {
        val characters = text.toList()
        val initialCharacters = initials.toList()
        // The size check pairs text characters with initials position by position, and the minimum
        // of 3 keeps the lastIndex - 2 lookups in range.
        return characters.size == initialCharacters.size &&
            characters.size >= 3 &&
            characters[characters.lastIndex - 1] == '不' &&
            characters[characters.lastIndex - 2] == characters.last() &&
            initialCharacters[initialCharacters.lastIndex - 2] == initialCharacters.last()
    }

    fun rankingScore(signals: CandidateRankingSignals): Double {
        // Clamping keeps preference within ±900 and context within [0, 900].
        val preference = signals.preferenceScore
            .coerceIn(-MAX_PREFERENCE_SCORE, MAX_PREFERENCE_SCORE)
        val context = signals.contextScore.coerceIn(0.0, MAX_CONTEXT_SCORE)
        val repeatedNegationBonus =
            if (signals.matchesRepeatedNegation) REPEATED_NEGATION_BONUS else 0.0
        val correctionPenalty = signals.rankingCorrectionPenalty.coerceAtLeast(0.0) *
            CORRECTION_PENALTY_MULTIPLIER
        // Abbreviated syllables cost 160 each, but only on correction candidates.
        val abbreviationPenalty = if (signals.isCorrectionCandidate) {
            signals.abbreviatedSyllableCount.coerceAtLeast(0) * CORRECTED_ABBREVIATED_SYLLABLE_COST
        } else {
            0.0
        }
        // A missing, NaN, infinite or negative language cost counts as 0, and large costs are
        // capped at 100000.
        val languageCost = signals.languageCost
            ?.takeIf { it.isFinite() && it >= 0.0 }
            ?.coerceAtMost(MAX_LANGUAGE_COST)
            ?: 0.0
        val learnedCandidatePenalty = if (signals.isSyntheticLearnedCandidate) {
            SYNTHETIC_LEARNED_CANDIDATE_PENALTY
        } else {
            0.0
        }
        // Synthetic learned candidates take the fixed penalty instead of the engine order penalty.
        val engineOrderPenalty = if (signals.isSyntheticLearnedCandidate) {
            0.0
        } else {
            // Engine order is clamped to [0, 64], so this penalty ranges from 0 to 256.
            ENGINE_ORDER_PENALTY *
                signals.engineOrder.coerceAtLeast(0).coerceAtMost(MAX_TRACKED_ENGINE_ORDER)
        }
        // Higher is better. Example: preference 1000 (clamped to 900), context 300, language cost
        // 2000 and engine order 3 give 900 + 300 - 2000 - 12 = -812.
        return preference +
            context +
            repeatedNegationBonus -
            correctionPenalty -
            abbreviationPenalty -
            languageCost -
            learnedCandidatePenalty -
            engineOrderPenalty
    }

    /**
     * True only when some but not all consumed syllables are abbreviated, such as 1 of 3.
     */
    fun isMixedAbbreviation(
        consumedSyllableCount: Int,
        abbreviatedSyllableCount: Int,
    ): Boolean = consumedSyllableCount > 0 &&
        abbreviatedSyllableCount > 0 &&
        abbreviatedSyllableCount < consumedSyllableCount

    /**
     * The bar is 620 for exact input and 690 for cross input, so a preference of 650 is strong
     * only on exact input.
     */
    fun isStronglyPersonalized(
        preferenceScore: Double,
        exactInput: Boolean,
    ): Boolean = preferenceScore >= if (exactInput) {
        STRONG_EXACT_PREFERENCE_THRESHOLD
    } else {
        STRONG_CROSS_INPUT_PREFERENCE_THRESHOLD
    }

    fun relativeCorrectionDepthPenalty(
        rankingCorrectionPenalty: Double,
        floor: Double,
    ): Double {
        // Non-finite or negative inputs yield no penalty.
        if (!rankingCorrectionPenalty.isFinite() || rankingCorrectionPenalty < 0.0 ||
            !floor.isFinite() || floor < 0.0
        ) {
            return 0.0
        }
        // Only the depth beyond the floor is charged: 0.8 against a floor of 0.5 gives about 0.3 ×
        // 3200 = 960.
        return (rankingCorrectionPenalty - floor).coerceAtLeast(0.0) *
            CORRECTION_PENALTY_MULTIPLIER
    }

    fun compareSignals(
        left: CandidateRankingSignals,
        right: CandidateRankingSignals,
        leftAdditionalRankingPenalty: Double = 0.0,
        rightAdditionalRankingPenalty: Double = 0.0,
    ): Int {
        // A negative result means left ranks first. Keys are checked in order and the first
        // difference decides: lower source tier first, then longer consumed input.
        if (left.sourceTier != right.sourceTier) return left.sourceTier - right.sourceTier
        if (left.consumedLength != right.consumedLength) {
            return right.consumedLength - left.consumedLength
        }
        if (left.isStronglyPersonalized != right.isStronglyPersonalized) {
            return if (left.isStronglyPersonalized) -1 else 1
        }
        // Between two strongly personalized candidates, the higher preference wins outright.
        if (left.isStronglyPersonalized && left.preferenceScore != right.preferenceScore) {
            return right.preferenceScore.compareTo(left.preferenceScore)
        }
        // When both are synthetic compositions, higher composition confidence decides unless the
        // two are equal.
        if (left.isSyntheticComposition && right.isSyntheticComposition) {
            compareValues(right.compositionConfidence, left.compositionConfidence)
                .takeIf { it != 0 }
                ?.let { return it }
        }

        // Extra penalties are clamped to non-negative before subtraction, so they can only lower a
        // score.
        val leftScore = rankingScore(left) - leftAdditionalRankingPenalty.coerceAtLeast(0.0)
        val rightScore = rankingScore(right) - rightAdditionalRankingPenalty.coerceAtLeast(0.0)
        if (leftScore != rightScore) return rightScore.compareTo(leftScore)
        // Equal scores fall back to higher preference, then higher context, lower correction
        // penalty, fewer lemmas, earlier engine order and finally stableOrder.
        if (left.preferenceScore != right.preferenceScore) {
            return right.preferenceScore.compareTo(left.preferenceScore)
        }
        if (left.contextScore != right.contextScore) return right.contextScore.compareTo(left.contextScore)
        if (left.rankingCorrectionPenalty != right.rankingCorrectionPenalty) {
            return left.rankingCorrectionPenalty.compareTo(right.rankingCorrectionPenalty)
        }
        if (left.lemmaCount != right.lemmaCount) return left.lemmaCount - right.lemmaCount
        if (left.engineOrder != right.engineOrder) return left.engineOrder - right.engineOrder
        return left.stableOrder - right.stableOrder
    }

    /**
     * True when left sorts strictly before right.
     */
    fun isPreferred(
        left: CandidateRankingSignals,
        right: CandidateRankingSignals,
        leftAdditionalRankingPenalty: Double = 0.0,
        rightAdditionalRankingPenalty: Double = 0.0,
    ): Boolean = compareSignals(
        left = left,
        right = right,
        leftAdditionalRankingPenalty = leftAdditionalRankingPenalty,
        rightAdditionalRankingPenalty = rightAdditionalRankingPenalty,
    ) < 0

    /**
     * Every input character is consumed as its own abbreviated syllable, so 3 characters read as 3
     * initials. A single character never counts.
     */
    fun isDeliberateAllInitialAbbreviation(
        inputLength: Int,
        consumedLength: Int,
        consumedSyllableCount: Int,
        abbreviatedSyllableCount: Int,
    ): Boolean = inputLength >= 2 &&
        consumedLength == inputLength &&
        consumedSyllableCount == inputLength &&
        abbreviatedSyllableCount == consumedSyllableCount

    /**
     * All terms share one point scale: a correction penalty of 1.0 costs 3200 points, as much as
     * twenty abbreviated syllables at 160 each.
     */
    private const val ENGINE_ORDER_PENALTY = 4.0
    private const val CORRECTED_ABBREVIATED_SYLLABLE_COST = 160.0
    private const val SYNTHETIC_LEARNED_CANDIDATE_PENALTY = 160.0
    private const val CORRECTION_PENALTY_MULTIPLIER = 3_200.0
    private const val MAX_CONTEXT_SCORE = 900.0
    private const val MAX_PREFERENCE_SCORE = 900.0
    private const val MAX_LANGUAGE_COST = 100_000.0
    private const val MAX_TRACKED_ENGINE_ORDER = 64
    private const val MAX_EXPANDED_EXACT_SENTENCE_LANGUAGE_COST = 18_000.0
    private const val MAX_HIGH_CONFIDENCE_CORRECTION_PENALTY = 1.7
    private const val MIN_CORRECTED_SENTENCE_LANGUAGE_ADVANTAGE = 2_000.0
    private const val MIN_CORRECTED_SENTENCE_CONTEXT_SCORE = 600.0
    private const val REPEATED_NEGATION_BONUS = 220.0
    private const val STRONG_EXACT_PREFERENCE_THRESHOLD = 620.0
    private const val STRONG_CROSS_INPUT_PREFERENCE_THRESHOLD = 690.0
}
