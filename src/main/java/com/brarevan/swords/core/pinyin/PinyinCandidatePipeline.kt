/*
 * Turns typed pinyin, plus its touch observations, into a ranked page of candidates, and keeps the
 * learning state that follows a user's pick. updateCandidates decodes a literal reading and a set
 * of corrected spellings, adds recalled compositions, and passes everything to rankedCandidates.
 * That method merges the sources with learned store preferences and with context predictions, then
 * hands the rows to PinyinCandidateRanker. prepareContextRanking must run before ranking for
 * context scores to count, because it fills contextPredictions, which ranking reads. Selection
 * learning follows a fixed sequence: beginCandidateLearning opens a pending selection and a
 * provisional store event, then confirmPendingLearning, discardPendingLearning or registerDeletion
 * resolves it.
 */
package com.brarevan.swords.core.pinyin

import com.brarevan.swords.core.pinyin.AdaptiveLexiconStore.SelectionKind
import java.util.Locale
import java.util.UUID

/**
 * The store and the coherence index are optional. With no store there are no learned preferences
 * and no recorded events. With no coherence index, composition recall is skipped.
 */
class PinyinCandidatePipeline(
    private val decoder: PinyinDecoder,
    private val store: AdaptiveLexiconStore?,
    private val coherenceIndex: PinyinCompositionCoherenceIndex?,
) {

    // True while a selected candidate still waits to be confirmed or rejected.
    val hasPendingLearning: Boolean
        get() = candidateLearningPolicy.hasPendingSelection

    /**
     * Holds the one pending selection. Its begin, confirm, cancel and registerDeletion calls
     * decide what gets confirmed or rejected.
     */
    private val candidateLearningPolicy = CandidateLearningPolicy()
    /**
     * Collects selections that consume only part of the input. A non-null append result is treated
     * as a finished merged selection.
     */
    private val segmentedAccumulator = SegmentedCandidateLearningAccumulator()
    /**
     * Joins whole-input selections across compositions. It is reset on every deletion and on
     * discard.
     */
    private val continuousAccumulator = ContinuousCandidateLearningAccumulator()

    // ID of the store's provisional selection event, kept until it is confirmed, rejected or discarded.
    private var provisionalEventID: String? = null

    /**
     * When false, prepareContextRanking empties contextPredictions and returns early, so ranking
     * sees no predictions.
     */
    var contextualRankingEnabled = true
    /**
     * Passed as the limit to rankedCandidates. A value of zero or less yields an empty list.
     */
    var candidatePageSize = 24

    /**
     * Written by prepareContextRanking and cleared by resetContextRanking.
     */
    private var contextTerms: List<String> = emptyList()
    private var contextKeys: List<String> = emptyList()
    /**
     * The only context state that ranking reads, through NextWordPredictionEngine.contextualScore.
     */
    private var contextPredictions: List<NextWordPrediction> = emptyList()

    /**
     * Chooses a correction budget from how well the literal reading decodes, collects one source
     * per decoded candidate and correction variant, and ranks them. Empty input returns at once
     * without touching the decoder.
     */
    fun updateCandidates(input: String, touchObservations: List<InputTouchObservation>): List<PinyinCandidate> {
        if (input.isEmpty()) return emptyList()

        // Asks for a single variant with no substitutions and no penalty, which is the uncorrected
        // reading of the touches. If none comes back, the literal candidate list is empty.
        val literal = InputCorrectionEngine.pinyinVariants(input, touchObservations, maxResults = 1, maxSubstitutions = 0, maxPenalty = 0.0).firstOrNull()
        // Decodes up to 48 candidates, of which at most 8 may be single characters at the front.
        val literalCandidates = literal?.let { decoder.candidatesForPinyin(it.text, limit = 48, leadingSingleCharacterLimit = 8) } ?: emptyList()
        // Keeps the literal candidates that the ranking strategy counts as raw-quality for this
        // input length.
        val literalFullMatches = literalCandidates.filter {
            CandidateRankingStrategy.isRawQualityCandidate(
                inputLength = input.length,
                consumedLength = it.consumedPinyinLength,
                consumedSyllableCount = it.consumedSyllableCount,
                abbreviatedSyllableCount = it.abbreviatedSyllableCount,
            )
        }
        // A cost counts as plausible when it is finite, at least 0 and under 15000.
        val literalTrustedFullMatches = literalFullMatches.filter { candidate ->
            val cost = candidate.languageCost
            cost >= 0.0 && !cost.isInfinite() && !cost.isNaN() && cost < 15000.0
        }
        // Checked over every literal candidate, not only the full matches.
        val deliberateAllInitials = literalCandidates.any {
            CandidateRankingStrategy.isDeliberateAllInitialAbbreviation(
                inputLength = input.length,
                consumedLength = it.consumedPinyinLength,
                consumedSyllableCount = it.consumedSyllableCount,
                abbreviatedSyllableCount = it.abbreviatedSyllableCount,
            )
        }
        // The literal reading is trusted when it is a deliberate all-initial abbreviation, or when it
        // yields at least three full matches of which at least two have a plausible language cost.
        val literalIsConfident = deliberateAllInitials ||
            (literalFullMatches.size >= 3 && literalTrustedFullMatches.size >= 2)
        // When the literal reading is trusted, the scoring callbacks below are null, so the
        // correction engine gets no decoder hooks.
        val allowsDivergentTyping = !literalIsConfident

        // Three budget profiles follow. In the divergent profile, an input of length 5 gets 22
        // variants, 2 substitutions, penalty 2.4 and 28 candidates per variant. An input of length
        // 10 hits the caps: 28 variants, 3 substitutions, penalty 3.0 and 36 per variant.
        var maxCorrectionPenalty: Double
        val maxCorrectionSubstitutions: Int
        val variantLimit: Int
        val sourcePerVariantLimit: Int
        val rawCorrectionPenaltyScale: Double
        val unsafeCorrectionPromotionPenalty: Double
        // A deliberate all-initial abbreviation allows no corrections. Only one variant is
        // requested, and corrections carry no promotion penalty.
        if (deliberateAllInitials) {
            maxCorrectionPenalty = 0.0
            maxCorrectionSubstitutions = 0
            variantLimit = 1
            sourcePerVariantLimit = 18
            rawCorrectionPenaltyScale = 1.0
            unsafeCorrectionPromotionPenalty = 0.0
        } else if (literalIsConfident) {
            maxCorrectionPenalty = 1.7
            variantLimit = if (input.length >= 2) 12 else 1
            maxCorrectionSubstitutions = if (input.length >= 6) 2 else 1
            if (input.length >= 6) maxCorrectionPenalty = 2.2
            rawCorrectionPenaltyScale = 1.0
            sourcePerVariantLimit = 18
            unsafeCorrectionPromotionPenalty = 0.9
        } else {
            maxCorrectionPenalty = 1.7
            variantLimit = if (input.length >= 2) {
                minOf(input.length * 2 + 12, 28)
            } else {
                1
            }
            maxCorrectionSubstitutions = if (input.length >= 8) {
                3
            } else if (input.length >= 4) {
                2
            } else {
                1
            }
            if (input.length >= 7) {
                maxCorrectionPenalty = 3.0
            } else if (input.length >= 4) {
                maxCorrectionPenalty = 2.4
            }
            sourcePerVariantLimit = if (input.length >= 2) {
                minOf(input.length * 2 + 18, 36)
            } else {
                18
            }
            // In the divergent profile, correction penalties count half toward promotion. For
            // example, a variant penalty of 1.4 becomes 0.7.
            rawCorrectionPenaltyScale = 0.5
            unsafeCorrectionPromotionPenalty = 1.0
        }
        // Only finite, non-negative costs of full literal matches count. When there are none,
        // leadingLanguageCost is null.
        val rawQualityCosts = literalFullMatches
            .map { it.languageCost }
            .filter { it >= 0.0 && !it.isInfinite() && !it.isNaN() }
        val leadingLanguageCost = rawQualityCosts.minOrNull()
        // Either widen the raw input to the corrected decoder's exact sentence candidates or keep the literal ones.
        val rawCandidates = if (
            CandidateRankingStrategy.shouldUseExpandedExactSentenceCandidates(
                literalIsConfident,
                leadingLanguageCost,
            )
        ) {
            // Re-decodes the raw input through the corrected-pinyin path instead of reusing the
            // literal list.
            decoder.candidatesForCorrectedPinyin(input, limit = 48, leadingSingleCharacterLimit = 8)
        } else {
            literalCandidates
        }
        // Best language cost among raw candidates that consume the whole input.
        val rawExactLanguageCostFloor = rawCandidates
            .filter { it.consumedPinyinLength >= input.length }
            .map { it.languageCost }
            .filter { it >= 0.0 && !it.isInfinite() && !it.isNaN() }
            .minOrNull()
        // Each callback below decodes its spelling with limit 1 and judges only the top result.
        val canUseAutoCorrectedCandidate: ((String) -> Boolean)? = if (allowsDivergentTyping) {
            { spelling -> decoder.isFullySpelledPinyin(spelling) }
        } else {
            null
        }
        val correctedExactLanguageCost: ((String) -> Double?)? = if (allowsDivergentTyping) {
            { correctedInput ->
                decoder.candidatesForCorrectedPinyin(correctedInput, limit = 1).firstOrNull()
                    ?.takeIf { it.languageCost >= 0.0 && !it.languageCost.isInfinite() && !it.languageCost.isNaN() }
                    ?.languageCost
            }
        } else {
            null
        }
        val correctedExactRouteScore: ((InputCorrectionVariant) -> Double?)? = if (allowsDivergentTyping) {
            { variant ->
                decoder.candidatesForCorrectedPinyin(variant.text, limit = 1).firstOrNull()
                    ?.takeIf {
                        // A route score comes only from a top candidate that covers the whole
                        // variant and has a usable cost. Otherwise the callback returns null.
                        it.consumedPinyinLength >= variant.text.length &&
                            it.languageCost >= 0.0 && !it.languageCost.isInfinite() && !it.languageCost.isNaN()
                    }
                    ?.let { CandidateRankingStrategy.correctionRouteScore(it.languageCost, variant.penalty, it.abbreviatedSyllableCount) }
            }
        } else {
            null
        }
        // The budget chosen above, plus the three optional callbacks, shape the correction
        // variants.
        val variants = InputCorrectionEngine.pinyinVariants(
            input,
            touchObservations,
            variantLimit,
            maxCorrectionSubstitutions,
            maxCorrectionPenalty,
            canUseAutoCorrectedCandidate,
            correctedExactLanguageCost,
            correctedExactRouteScore,
        )
        val candidateSources = mutableListOf<PinyinCandidateSource>()

        // Variant 0 is treated as the raw input and reuses rawCandidates rather than being decoded
        // again.
        for ((variantIndex, variant) in variants.withIndex()) {
            val isRawInput = variantIndex == 0
            // With a confident literal reading only cheap corrections are decoded: a single
            // substitution up to penalty 1.1, or any correction up to penalty 0.9.
            if (
                !isRawInput &&
                literalIsConfident &&
                !(variant.substitutions == 1 && variant.penalty <= 1.1) &&
                variant.penalty > 0.9
            ) continue
            // Correction variants are decoded with the per-variant limit from the chosen profile.
            val correctedCandidates = if (isRawInput) {
                rawCandidates
            } else {
                decoder.candidatesForCorrectedPinyin(variant.text, sourcePerVariantLimit)
            }
            for ((candidateIndex, candidate) in correctedCandidates.withIndex()) {
                // Coverage is measured against the variant's own length, which can differ from the
                // input's.
                val isFullPinyinMatch = candidate.consumedPinyinLength >= variant.text.length
                // Raw-input candidates skip the coherence test. Corrected ones must pass it using
                // engine index, coverage, lemma count and cost.
                val isCoherentCorrectedCandidate = isRawInput || CandidateRankingStrategy.shouldIncludeCorrectedDecodedCandidate(
                    hasEngineCandidateIndex = candidate.engineCandidateIndex != NO_ENGINE_INDEX,
                    fullCoverage = isFullPinyinMatch,
                    lemmaCount = candidate.lemmaCount,
                    languageCost = candidate.languageCost,
                )
                if (
                    !CandidateRankingStrategy.shouldIncludeDecodedCandidate(
                        exactInput = isRawInput,
                        lemmaCount = candidate.lemmaCount,
                    ) ||
                    !isCoherentCorrectedCandidate
                ) continue
                // A variant whose length differs from the input keeps only candidates covering all
                // of it. Otherwise consumed lengths could not be mapped back onto the input.
                if (variant.text.length != input.length && !isFullPinyinMatch) continue
                // A variant longer or shorter than the input, say 6 against 5, gets its full-match
                // candidates rebuilt as consuming exactly 5 characters. This lets ranking treat
                // them as whole-input.
                val alignedCandidate = if (variant.text.length == input.length) {
                    candidate
                } else {
                    PinyinCandidate(
                        text = candidate.text,
                        consumedPinyinLength = input.length,
                        engineCandidateIndex = candidate.engineCandidateIndex,
                        pinyinKey = candidate.pinyinKey,
                        initials = candidate.initials,
                        consumedSyllableCount = candidate.consumedSyllableCount,
                        abbreviatedSyllableCount = candidate.abbreviatedSyllableCount,
                        languageCost = candidate.languageCost,
                        lemmaCount = candidate.lemmaCount,
                    ).apply {
                        // canonicalPinyinKey is not a constructor parameter, so it is copied
                        // afterwards to keep the learned key.
                        canonicalPinyinKey = candidate.canonicalPinyinKey
                    }
                }
                // The scaled penalty feeds promotion. The unscaled variant penalty is also kept on
                // the source.
                val correctionPromotionPenalty = variant.penalty * rawCorrectionPenaltyScale
                // Never true for the raw input. Otherwise the strategy weighs literal confidence,
                // the raw exact cost floor, the candidate's shape and the variant's penalties.
                val isHighConfidenceSecondNeighborCorrection = !isRawInput &&
                    CandidateRankingStrategy.isHighConfidenceSecondNeighborCorrection(
                        literalIsConfident,
                        rawExactLanguageCostFloor,
                        isFullPinyinMatch,
                        candidate.lemmaCount,
                        candidate.consumedSyllableCount,
                        candidate.abbreviatedSyllableCount,
                        variant.substitutions,
                        variant.penalty,
                        correctionPromotionPenalty,
                        candidate.languageCost,
                    )
                // hasExactFullCandidate is true when some raw candidate covers the whole input
                // with a usable cost.
                val isStructurallySafeSingleNeighborCorrection = !isRawInput &&
                    CandidateRankingStrategy.isStructurallySafeSingleNeighborCorrection(
                        hasExactFullCandidate = rawExactLanguageCostFloor != null,
                        fullCoverage = isFullPinyinMatch,
                        lemmaCount = candidate.lemmaCount,
                        consumedSyllableCount = candidate.consumedSyllableCount,
                        abbreviatedSyllableCount = candidate.abbreviatedSyllableCount,
                    )
                // Decides whether a correction may compete with raw candidates of the same
                // coverage. Raw-input candidates never get this flag.
                val shouldPromoteAcrossInput = !isRawInput && CandidateRankingStrategy.shouldAllowCrossInputPromotion(
                    literalIsConfident,
                    variant.substitutions,
                    variant.penalty,
                    unsafeCorrectionPromotionPenalty,
                    isStructurallySafeSingleNeighborCorrection,
                    isHighConfidenceSecondNeighborCorrection,
                )
                // Records the scaled and raw penalties, the promotion flag, the variant index and
                // the candidate's position in that variant's list. It also marks the row as not
                // synthetic, with zero composition confidence.
                candidateSources += PinyinCandidateSource(
                    alignedCandidate,
                    correctionPromotionPenalty,
                    variant.penalty,
                    shouldPromoteAcrossInput,
                    variantIndex,
                    candidateIndex,
                    false,
                    0,
                )
            }
        }
        // Recall runs only when a raw whole-input candidate abbreviates at least two syllables.
        val literalCanBeExtendedBySegmentation = rawCandidates.any {
            it.consumedPinyinLength >= input.length && it.abbreviatedSyllableCount >= 2
        }

        // Converts a decoder candidate into a recall component, keeping its rank in the list it
        // came from.
        fun PinyinCandidate.compositionComponent(rank: Int) = PinyinCompositionComponent(
            text,
            canonicalPinyinKey,
            initials,
            consumedPinyinLength,
            consumedSyllableCount,
            abbreviatedSyllableCount,
            languageCost,
            rank,
            isWholeLemma(),
        )

        // Compositions recalled from the decoder's own spans are added as synthetic sources,
        // ordered after the raw candidates.
        coherenceIndex?.takeIf { literalCanBeExtendedBySegmentation }?.let { index ->
            val components = rawCandidates.mapIndexed { rank, candidate -> candidate.compositionComponent(rank) }
            // Recalled candidates use the lowercased input as their pinyin key.
            val normalizedInput = input.lowercase(Locale.ROOT)
            // The raw candidates act as prefixes. The lambda decodes each remaining suffix with
            // the decoder's plain pinyin lookup.
            PinyinCompositionRecall.candidates(
                input = input,
                prefixCandidates = components,
                coherenceIndex = index,
            ) { suffix, limit ->
                decoder.candidatesForPinyin(suffix, limit).mapIndexed { rank, candidate -> candidate.compositionComponent(rank) }
            }.forEachIndexed { rank, recalled ->
                val candidate = PinyinCandidate(
                    text = recalled.text,
                    consumedPinyinLength = input.length,
                    engineCandidateIndex = NO_ENGINE_INDEX,
                    pinyinKey = normalizedInput,
                    initials = recalled.initials,
                    consumedSyllableCount = recalled.consumedSyllableCount,
                    abbreviatedSyllableCount = recalled.abbreviatedSyllableCount,
                    languageCost = recalled.languageCost,
                    lemmaCount = 2,
                ).apply { canonicalPinyinKey = recalled.canonicalPinyinKey }
                // Recalled rows carry no penalties and no promotion, and use variant index 0.
                // Their positions start after all raw candidates. They are flagged synthetic, with
                // the recall's boundary support as confidence.
                candidateSources += PinyinCandidateSource(
                    candidate,
                    0.0,
                    0.0,
                    false,
                    0,
                    rawCandidates.size + rank,
                    true,
                    recalled.boundarySupport,
                )
            }
        }

        // A confident literal reading allows 2 correction rows on the page, otherwise 6.
        return rankedCandidates(
            candidateSources = candidateSources,
            input = input,
            limit = candidatePageSize,
            correctionCandidateLimit = if (literalIsConfident) 2 else 6,
            singleCharacterFallbackLimit = PinyinCandidateRanker.DEFAULT_SINGLE_CHARACTER_FALLBACK_LIMIT,
        )
    }

    /**
     * Builds one ranking row per source and adds learned-only rows for texts the decoder did not
     * produce with full coverage. It then ranks them and maps each result back to its source
     * candidate, or builds a plain candidate for learned rows. Signals are computed with the input
     * length as the coverage reference.
     */
    fun rankedCandidates(
        candidateSources: List<PinyinCandidateSource>,
        input: String,
        limit: Int,
        correctionCandidateLimit: Int = Int.MAX_VALUE,
        singleCharacterFallbackLimit: Int = 0,
        includeUnresolvedLearnedCandidates: Boolean = true,
        prefersExactWholeLemma: Boolean = false,
    ): List<PinyinCandidate> {
        // Nothing is looked up or ranked for a non-positive limit.
        if (limit <= 0) return emptyList()
        val normalizedKey = AdaptiveLexiconStore.normalizedKey(input)
        // An all-digit key switches lookups to T9 matching. An empty key is never treated as T9.
        val isT9Key = normalizedKey.isNotEmpty() && normalizedKey.all { it in '0'..'9' }
        // Memo of decoder match results, local to this call and shared by the preference filter
        // and the immediate-recall check.
        val learnedCandidateMatches = HashMap<String, PinyinLearnedCompletionMatch>()
        val lookupKeys = mutableListOf<String>()
        // Lookup keys are capped at 16 and deduplicated through seen.
        if (includeUnresolvedLearnedCandidates) {
            // Lookup keys: the decoder's learned-completion prefixes first, then the initials of
            // raw whole-input candidates, longest first.
            val seen = hashSetOf<String>()
            // At most 8 prefixes come from the decoder, and they are appended before any initials.
            decoder.learnedCompletionLookupPrefixes(
                input = normalizedKey,
                isT9 = isT9Key,
                limit = 8,
            ).forEach { key ->
                appendLookupKey(key, lookupKeys, seen)
            }
            // Only sources with order 0 that cover the whole input and have initials of two or
            // more characters contribute. Their initials are converted to T9 digits for digit
            // input, and sorted longest first, then alphabetically.
            candidateSources
                .mapNotNull { source ->
                    val candidate = source.candidate
                    if (source.sourceOrder != 0 || candidate.consumedPinyinLength < input.length) return@mapNotNull null
                    val initials = AdaptiveLexiconStore.normalizedKey(candidate.initials)
                    if (initials.length < 2) return@mapNotNull null
                    if (isT9Key) AdaptiveLexiconStore.t9Key(initials) else initials
                }
                .sortedWith(compareBy<String> { -it.length }.thenBy { it })
                .forEach { key -> appendLookupKey(key, lookupKeys, seen) }
        }
        // With extra lookup keys, the store is given a filter that keeps only preferences the
        // decoder matches at some confidence, not None.
        val learnedPreferences = (
            if (includeUnresolvedLearnedCandidates) {
                store?.preferencesCompleting(input, additionalLookupPrefixes = lookupKeys) { pinyinKey, initials ->
                    learnedCompletionMatch(
                        cache = learnedCandidateMatches,
                        normalizedInput = normalizedKey,
                        isT9Key = isT9Key,
                        pinyinKey = pinyinKey,
                        initials = initials,
                    ) != PinyinLearnedCompletionMatch.None
                }
            } else {
                // Without unresolved learned candidates, the store is queried by the input alone.
                // The result also feeds weights for decoder rows.
                store?.preferencesCompleting(input)
            }
            ).orEmpty()
        // Whether a positively scored, immediately recallable learned completion matches the input with high confidence.
        val hasImmediateLearnedCompletion = includeUnresolvedLearnedCandidates && learnedPreferences.any {
            // Reuses the same match cache, so each pinyin key and initials pair asks the decoder
            // once per call.
            it.score > 0.0 &&
                it.qualifiesForImmediateRecall &&
                learnedCompletionMatch(
                    cache = learnedCandidateMatches,
                    normalizedInput = normalizedKey,
                    isT9Key = isT9Key,
                    pinyinKey = it.pinyinKey,
                    initials = it.initials,
                ) == PinyinLearnedCompletionMatch.HighConfidence
        }
        // Keeps one preference per text. When scores are equal, the later entry wins because the
        // test is >=.
        val learnedPreferenceByText = HashMap<String, AdaptiveLexiconStore.Preference>()
        learnedPreferences.forEach { preference ->
            val previous = learnedPreferenceByText[preference.text]
            if (previous == null || preference.score >= previous.score) {
                learnedPreferenceByText[preference.text] = preference
            }
        }
        val rankingCandidates = mutableListOf<PinyinRankingCandidate>()
        val decoderTexts = mutableSetOf<String>()
        // Lowest usable cost among all whole-input sources, corrections and synthetic ones
        // included. It is null when none qualify.
        val decoderMinimumLanguageCost = candidateSources
            .mapNotNull { source ->
                val candidate = source.candidate
                candidate.languageCost.takeIf {
                    candidate.consumedPinyinLength >= input.length &&
                        it >= 0.0 &&
                        !it.isInfinite() &&
                        !it.isNaN()
                }
            }
            .minOrNull()
        // Syllable counts of raw, unabbreviated candidates that consume the whole input.
        val exactUnabbreviatedSyllableCounts = candidateSources
            .filter {
                it.sourceOrder == 0 &&
                    it.candidate.consumedPinyinLength >= input.length &&
                    it.candidate.abbreviatedSyllableCount == 0
            }
            .map { it.candidate.consumedSyllableCount }
            .toSet()
        // Only requested through prefersExactWholeLemma. updateCandidates leaves it false.
        val hasExactWholeLemma = prefersExactWholeLemma &&
            candidateSources.any {
                it.sourceOrder == 0 &&
                    it.candidate.consumedPinyinLength >= input.length &&
                    it.candidate.abbreviatedSyllableCount == 0 &&
                    it.candidate.isWholeLemma()
            }

        // The index becomes the row's sourceIndex, which is how ranked results map back to
        // candidateSources.
        candidateSources.forEachIndexed { index, source ->
            val candidate = source.candidate
            val preference = learnedPreferenceByText[candidate.text]
            val weight = preference?.score ?: 0.0
            // False when there is no preference, since the normalized key is never null.
            val exactMatch = preference?.matchedInputKey == normalizedKey
            // Clamps coverage to the input length, so over-consuming candidates count as full
            // coverage.
            val consumedLength = minOf(candidate.consumedPinyinLength, input.length)
            val hasExactSegmentedSelection = exactMatch && (preference?.segmentedSelectionCount ?: 0) > 0
            // Packs both orders into one number. For example, source order 2 and engine order 5
            // give 205.
            val combinedOrder = source.sourceOrder * 100 + source.engineOrder
            val hasStrongPersonalEvidence = CandidateRankingStrategy.isStronglyPersonalized(
                preferenceScore = weight,
                exactInput = exactMatch || hasExactSegmentedSelection,
            )
            val consumedFullInput = consumedLength == input.length
            val isRawInputSource = source.sourceOrder == 0
            val usedAbbreviation = candidate.abbreviatedSyllableCount > 0
            // True for an unabbreviated candidate, or one the strategy calls a mixed abbreviation.
            val isExactAbbreviationFullPath = !usedAbbreviation ||
                CandidateRankingStrategy.isMixedAbbreviation(
                    consumedSyllableCount = candidate.consumedSyllableCount,
                    abbreviatedSyllableCount = candidate.abbreviatedSyllableCount,
                )
            // If the raw exact parses use 2 syllables and this candidate uses 3, it is an
            // alternate parse and loses cross-input promotion.
            val hasAlternateSyllableParse = exactUnabbreviatedSyllableCounts.isNotEmpty() &&
                candidate.consumedSyllableCount !in exactUnabbreviatedSyllableCounts
            // The source's own promotion flag survives only on an exact-abbreviation path with no
            // alternate syllable parse.
            val allowsCrossInputPromotion = source.allowsCrossInputPromotion &&
                isExactAbbreviationFullPath &&
                !hasAlternateSyllableParse
            // Synthetic compositions without strong personal evidence stay in tier 1.
            var tier = if (source.isSyntheticComposition && !hasStrongPersonalEvidence) {
                1
            } else {
                // Strong personal evidence can stand in for cross-input promotion when the tier is
                // chosen.
                CandidateRankingStrategy.sourceTier(
                    fullCoverage = consumedFullInput,
                    exactInput = isRawInputSource,
                    allowsCrossInputPromotion = allowsCrossInputPromotion || hasStrongPersonalEvidence,
                    isAbbreviatedCorrection = source.sourceOrder > 0 && usedAbbreviation,
                )
            }
            if (
                CandidateRankingStrategy.shouldDemoteAbbreviatedSentenceCandidate(
                    fullCoverage = consumedFullInput,
                    exactInput = isRawInputSource,
                    lemmaCount = candidate.lemmaCount,
                    abbreviatedSyllableCount = candidate.abbreviatedSyllableCount,
                    hasExactFullWholeLemma = hasExactWholeLemma,
                    hasLearnedFullSpellingCompletion = hasImmediateLearnedCompletion,
                    isStronglyPersonalized = hasStrongPersonalEvidence,
                )
            ) {
                // A demoted candidate never stays above tier 1.
                tier = maxOf(1, tier)
            }
            // Uses the predictions from the last prepareContextRanking. After a reset or with
            // context ranking off, the list is empty.
            val contextScore = NextWordPredictionEngine.contextualScore(candidate.text, contextPredictions)
            val matchesRepeatedNegation = CandidateRankingStrategy.matchesRepeatedNegation(candidate.text, candidate.initials)
            // Negative or non-finite costs become null in the signals.
            val candidateLanguageCost = candidate.languageCost.takeIf {
                it >= 0.0 && !it.isInfinite() && !it.isNaN()
            }
            val hasCurrentImmediateRecall = preference?.qualifiesForImmediateRecall == true
            val isCorrectionSource = source.sourceOrder > 0
            // A correction with several lemmas counts only if it was first in its variant's list,
            // or has no engine index.
            val isCorrectedMultiLemma = isCorrectionSource && candidate.lemmaCount > 1 &&
                (source.engineOrder == 0 || candidate.engineCandidateIndex == NO_ENGINE_INDEX)
            // 1 for a promoted abbreviated correction or a key as long as the input, otherwise 3.
            val correctionRouteSentenceLimit = if (
                (allowsCrossInputPromotion && candidate.abbreviatedSyllableCount > 0) ||
                candidate.pinyinKey.length == input.length
            ) 1 else 3
            // Identity is the text, so rows sharing a text share an identity for the ranker.
            rankingCandidates += PinyinRankingCandidate(
                text = candidate.text,
                sourceIndex = index,
                identity = candidate.text,
                pinyinKey = candidate.pinyinKey,
                initials = candidate.initials,
                consumedLength = consumedLength,
                consumedSyllableCount = candidate.consumedSyllableCount,
                abbreviatedSyllableCount = candidate.abbreviatedSyllableCount,
                signals = CandidateRankingSignals(
                    weight,
                    contextScore,
                    tier,
                    matchesRepeatedNegation,
                    consumedLength,
                    source.correctionPenalty,
                    candidateLanguageCost,
                    candidate.lemmaCount,
                    source.engineOrder,
                    combinedOrder,
                    false,
                    hasStrongPersonalEvidence,
                    candidate.abbreviatedSyllableCount,
                    hasCurrentImmediateRecall,
                    hasExactSegmentedSelection,
                    source.isSyntheticComposition,
                    source.compositionConfidence,
                    isCorrectionSource,
                    isCorrectedMultiLemma,
                    isCorrectionSource && allowsCrossInputPromotion,
                    consumedFullInput,
                    source.sourceOrder,
                    correctionRouteSentenceLimit,
                    source.rankingCorrectionPenalty,
                ),
            )
            // Only whole-input texts block learned-only rows with the same text below.
            if (consumedFullInput) decoderTexts += candidate.text
        }

        if (includeUnresolvedLearnedCandidates) {
            // Preferences with a score of zero or less, or already produced by the decoder with
            // full coverage, add no row.
            learnedPreferences.forEachIndexed { learnedIndex, preference ->
                if (preference.score <= 0.0 || preference.text in decoderTexts) return@forEachIndexed
                val exactMatch = preference.matchedInputKey == normalizedKey
                val hasExactSegmentedSelection = exactMatch && preference.segmentedSelectionCount > 0
                val hasStrongPersonalEvidence = CandidateRankingStrategy.isStronglyPersonalized(
                    preferenceScore = preference.score,
                    exactInput = exactMatch || hasExactSegmentedSelection,
                )
                val contextScore = NextWordPredictionEngine.contextualScore(preference.text, contextPredictions)
                // A null sourceIndex makes the final mapping build a fresh candidate for this row.
                // Its order falls after every source, and it uses the decoder's best whole-input
                // cost.
                rankingCandidates += PinyinRankingCandidate(
                    text = preference.text,
                    sourceIndex = null,
                    identity = preference.text,
                    pinyinKey = preference.pinyinKey,
                    initials = preference.initials,
                    consumedLength = input.length,
                    consumedSyllableCount = preference.text.length,
                    abbreviatedSyllableCount = 0,
                    signals = CandidateRankingSignals(
                        preference.score,
                        contextScore,
                        CandidateRankingStrategy.sourceTier(true, false, hasStrongPersonalEvidence),
                        CandidateRankingStrategy.matchesRepeatedNegation(preference.text, preference.initials),
                        input.length,
                        0.0,
                        // Learned-only rows take the best whole-input decoder language cost.
                        decoderMinimumLanguageCost,
                        0,
                        Int.MAX_VALUE,
                        candidateSources.size + learnedIndex,
                        true,
                        hasStrongPersonalEvidence,
                        isUserLearnedCandidate = preference.qualifiesForImmediateRecall,
                        isExactLearnedComposition = hasExactSegmentedSelection,
                    ),
                )
            }
        }

        // A sourceIndex inside the list returns the original source candidate, with engine index
        // and canonical key intact. Any other row becomes a candidate with no engine index, cost
        // -1 and lemma count 0.
        return PinyinCandidateRanker.ranked(
            candidates = rankingCandidates,
            limit = limit,
            correctionCandidateLimit = correctionCandidateLimit,
            singleCharacterFallbackLimit = singleCharacterFallbackLimit,
        ).map { ranked ->
            ranked.sourceIndex?.takeIf(candidateSources.indices::contains)?.let { candidateSources[it].candidate }
                ?: PinyinCandidate(
                    text = ranked.text,
                    consumedPinyinLength = ranked.consumedLength,
                    engineCandidateIndex = NO_ENGINE_INDEX,
                    pinyinKey = ranked.pinyinKey,
                    initials = ranked.initials,
                    consumedSyllableCount = ranked.consumedSyllableCount,
                    abbreviatedSyllableCount = ranked.abbreviatedSyllableCount,
                    languageCost = -1.0,
                    lemmaCount = 0,
                )
        }
    }

    /**
     * Memoizes the decoder's verdict by normalized pinyin and initials. Input and T9 mode are
     * fixed for one ranking call, so they are left out of the cache key.
     */
    private fun learnedCompletionMatch(
        cache: HashMap<String, PinyinLearnedCompletionMatch>,
        normalizedInput: String,
        isT9Key: Boolean,
        pinyinKey: String,
        initials: String,
    ): PinyinLearnedCompletionMatch {
        val normalizedPinyin = AdaptiveLexiconStore.normalizedKey(pinyinKey)
        val normalizedInitials = AdaptiveLexiconStore.normalizedKey(initials)
        val cacheKey = "$normalizedPinyin|$normalizedInitials"
        return cache.getOrPut(cacheKey) {
            decoder.learnedCompletionMatch(
                input = normalizedInput,
                canonicalPinyin = normalizedPinyin,
                initials = normalizedInitials,
                isT9 = isT9Key,
            )
        }
    }

    private fun appendLookupKey(key: String, target: MutableList<String>, seen: HashSet<String>) {
        // Once 16 keys are held, later keys are dropped without being marked as seen.
        if (target.size < 16 && seen.add(key)) {
            target += key
        }
    }

    /**
     * Fills contextPredictions from explicit context terms, or from the text before the cursor. It
     * merges store next-word preferences with decoder predictions.
     */
    fun prepareContextRanking(beforeCursor: String, predictionContextTerms: List<String>) {
        // Cleared first, so every early return leaves ranking with no predictions.
        contextPredictions = emptyList()
        if (!contextualRankingEnabled) return

        // Given context terms win; otherwise the recent history before the cursor is used.
        val cursorHistory = NextWordPredictionEngine.predictionHistory(beforeCursor, 20)
        // Explicit terms win. An empty cursor history leaves no terms at all.
        val terms = predictionContextTerms.ifEmpty { listOf(cursorHistory).filter { it.isNotEmpty() } }
        if (terms.isEmpty()) {
            contextTerms = emptyList()
            contextKeys = emptyList()
            return
        }
        contextTerms = terms
        val keys = NextWordPredictionEngine.contextKeys(terms)
        contextKeys = keys
        // Up to 48 learned next-word preferences, looked up by the derived context keys. With no
        // store, the list is empty.
        val learned = store
            ?.nextWordPreferences(keys, limit = 48)
            ?.map { LearnedNextWordPrediction(it.text, it.score) }
            .orEmpty()
        val cursorSuffix = terms.lastOrNull().orEmpty()
        val sentencePrefix = terms.joinToString(separator = "")
        // Histories are probed for both the last term and the joined terms, without repeats.
        val libraryProbeHistories = listOf(cursorSuffix, sentencePrefix)
            .flatMap(NextWordPredictionEngine::predictionHistories)
            .distinct()
        val decoderPredictions = mutableListOf<String>()
        val seenPredictions = HashSet<String>()
        // Each history yields up to 96 new predictions, and probing stops once 128 are collected.
        // For example, 96 from the first history plus 60 new from the second gives 156, cut to 128
        // below.
        for (history in libraryProbeHistories) {
            for (prediction in decoder.predictionsForHistory(history, limit = 96)) {
                if (seenPredictions.add(prediction)) {
                    decoderPredictions += prediction
                }
            }
            if (decoderPredictions.size >= 128) break
        }
        contextPredictions = NextWordPredictionEngine.predictions(
            contextTerms = terms,
            learned = learned,
            languageModel = decoderPredictions.take(128),
            limit = 128,
        )
    }

    /**
     * Clears all three context fields. Unlike prepareContextRanking, it also clears terms and
     * keys.
     */
    fun resetContextRanking() {
        contextPredictions = emptyList()
        contextTerms = emptyList()
        contextKeys = emptyList()
    }

    /**
     * Starts learning for a chosen candidate. It merges the candidate with earlier segments or
     * compositions, resolves the previous pending selection, and opens a new provisional event in
     * the store.
     */
    fun beginCandidateLearning(
        candidate: PinyinCandidate,
        selectedIndex: Int,
        input: String,
        beforeCursor: String?,
        usesT9Decoder: Boolean = false,
        compositionTextLength: Int = input.length,
    ) {
        // A candidate consuming less than the input leaves remaining input, which marks a partial
        // segment.
        val consumedLength = minOf(candidate.consumedPinyinLength, input.length)
        val hasRemaining = consumedLength < input.length
        // The typed input is only the consumed prefix. The no-engine index becomes null so the
        // decoder step can fall back to a key lookup.
        val pending = PendingPinyinSelection(
            text = candidate.text,
            pinyinKey = candidate.pinyinKey,
            initials = candidate.initials,
            typedInput = input.take(consumedLength),
            consumedPinyinLength = candidate.consumedPinyinLength,
            skippedTexts = emptyList(),
            canonicalPinyinKey = candidate.canonicalPinyinKey,
            engineCandidateIndex = candidate.engineCandidateIndex.takeIf { it != NO_ENGINE_INDEX },
            decoderLookupInput = input,
            usesT9Decoder = usesT9Decoder,
        )
        // A non-null result is a finished segmented selection.
        val segmented = segmentedAccumulator.append(pending, hasRemainingInput = hasRemaining)
        // With input remaining, no continuous merge happens. A finished segmented selection
        // replaces the continuous accumulator's state.
        val continuous = if (hasRemaining) {
            null
        } else if (segmented != null) {
            continuousAccumulator.replace(segmented)
            null
        } else {
            val contextBeforeSegment = beforeCursor?.takeIf { it.length >= compositionTextLength }
                ?.dropLast(compositionTextLength)
            // Context is the text before the cursor minus the composition. For example, "abcdef"
            // with composition length 2 gives "abcd". If the text is shorter than the composition,
            // the context is null.
            continuousAccumulator.append(pending, contextBeforeComposition = contextBeforeSegment)
        }
        val finalizedPreviousSegment = continuous != null || segmented != null
        // Precedence is the continuous merge, then the segmented merge, then the single pick.
        val persisted = continuous ?: segmented ?: pending

        if (finalizedPreviousSegment) {
            // A merged selection also records and applies the segment just chosen.
            applyCandidateLearning(pending)
        }

        // Starting a new selection confirms or discards the previous pending one.
        val predecessorHadDecoderEffect = candidateLearningPolicy.hasPendingSelection
        // The id is taken and cleared before begin, so the predecessor's event is resolved exactly
        // once here.
        val predecessor = provisionalEventID
        provisionalEventID = null
        // begin replaces the pending selection with the persisted one. A non-null result is the
        // predecessor to confirm. If a predecessor was pending but none is returned, its event is
        // discarded.
        val confirmedPredecessor = candidateLearningPolicy.begin(persisted)
        if (confirmedPredecessor != null) {
            confirmCandidateLearning(confirmedPredecessor, provisionalID = predecessor)
        } else if (predecessorHadDecoderEffect && predecessor != null) {
            resolveProvisionalCandidateLearning(predecessor, shouldRejectTypedForm = false)
        }

        // Each selection gets a fresh random event id.
        val eventID = newEventID()
        val provisionalKind = when {
            segmented != null -> SelectionKind.Segmented
            continuous != null -> SelectionKind.CrossComposition
            else -> SelectionKind.Explicit
        }
        val store = this.store
        // The id is kept only when the store accepts the provisional event. Without it,
        // confirmation later records the selection directly.
        if (
            store != null &&
            store.recordProvisionalSelection(
                eventID = eventID,
                text = persisted.text,
                pinyinKey = persisted.canonicalPinyinKey,
                initials = persisted.initials,
                typedInput = persisted.typedInput,
                kind = provisionalKind,
            )
        ) {
            provisionalEventID = eventID
        }
    }

    /**
     * Commits the pending selection. With a provisional event, the store confirms it; otherwise
     * the selection is recorded outright. Both paths then apply it to the decoder.
     */
    fun confirmPendingLearning() {
        val predecessor = provisionalEventID
        provisionalEventID = null
        val selection = candidateLearningPolicy.confirm()
        if (selection != null) {
            confirmCandidateLearning(selection, provisionalID = predecessor)
        } else if (predecessor != null) {
            // Nothing pending: drop the leftover provisional event.
            resolveProvisionalCandidateLearning(predecessor, shouldRejectTypedForm = false)
        }
    }

    /**
     * Drops everything pending. The store event is discarded without rejecting the typed form, and
     * the policy and both accumulators are reset.
     */
    fun discardPendingLearning() {
        provisionalEventID?.let { id ->
            resolveProvisionalCandidateLearning(id, shouldRejectTypedForm = false)
        }
        provisionalEventID = null
        candidateLearningPolicy.cancel()
        segmentedAccumulator.reset()
        continuousAccumulator.reset()
    }

    /**
     * Any deletion breaks cross-composition merging. When nothing is pending, a provisional event
     * is left as it is.
     */
    fun registerDeletion(beforeCursor: String) {
        continuousAccumulator.reset()
        if (!candidateLearningPolicy.hasPendingSelection) return
        // Rejected marks the pending selection as unwanted. None and Discarded only drop the
        // provisional event.
        when (val outcome = candidateLearningPolicy.registerDeletion(beforeCursor)) {
            is CandidateLearningDeletionOutcome.Rejected -> {
                val pending = outcome.selection
                // A provisional event is rejected in the store; otherwise the rejection is recorded directly.
                provisionalEventID?.let { id ->
                    resolveProvisionalCandidateLearning(id, shouldRejectTypedForm = true)
                    provisionalEventID = null
                } ?: recordCandidateRejection(pending)
            }
            is CandidateLearningDeletionOutcome.None,
            CandidateLearningDeletionOutcome.Discarded -> {
                provisionalEventID?.let { id ->
                    resolveProvisionalCandidateLearning(id, shouldRejectTypedForm = false)
                }
                provisionalEventID = null
            }
        }
    }

    /**
     * A provisional event is already stored, so confirming it only needs the decoder step. Without
     * one, the selection is recorded as explicit first.
     */
    private fun confirmCandidateLearning(selection: PendingPinyinSelection, provisionalID: String?) {
        if (provisionalID != null) {
            store?.confirmProvisionalSelection(provisionalID)
            applyCandidateLearningToDecoder(selection)
        } else {
            applyCandidateLearning(selection)
        }
    }

    private fun applyCandidateLearning(selection: PendingPinyinSelection) {
        recordCandidateLearning(selection, SelectionKind.Explicit)
        applyCandidateLearningToDecoder(selection)
    }

    /**
     * Skipped texts are passed along with the selection, and the kind decides how the store counts
     * it.
     */
    private fun recordCandidateLearning(
        selection: PendingPinyinSelection,
        kind: SelectionKind,
    ) {
        store?.recordSelection(
            text = selection.text,
            pinyinKey = selection.canonicalPinyinKey,
            initials = selection.initials,
            typedInput = selection.typedInput,
            skippedTexts = selection.skippedTexts,
            kind = kind,
        )
    }

    private fun recordCandidateRejection(selection: PendingPinyinSelection) {
        store?.recordRejection(
            text = selection.text,
            pinyinKey = selection.canonicalPinyinKey,
            initials = selection.initials,
            typedInput = selection.typedInput,
        )
    }

    /**
     * First tries the exact engine candidate: a one-item page at the saved index for the saved
     * lookup input, accepted only if the index and text match. Failing that, it searches up to 128
     * candidates for the pinyin key, with the same text and consumed length. The user dictionary
     * is flushed even when no candidate is found.
     */
    private fun applyCandidateLearningToDecoder(selection: PendingPinyinSelection) {
        val selected = selection.engineCandidateIndex?.let { candidateIndex ->
            selection.decoderLookupInput?.takeIf { it.isNotEmpty() }?.let { lookupInput ->
                val page = if (selection.usesT9Decoder) {
                    decoder.candidatePageForT9(lookupInput, offset = candidateIndex, limit = 1)
                } else {
                    decoder.candidatePageForPinyin(lookupInput, offset = candidateIndex, limit = 1)
                }
                page.candidates.firstOrNull {
                    it.engineCandidateIndex == candidateIndex && it.text == selection.text
                }
            }
        } ?: selection.pinyinKey
            .takeIf { it.isNotEmpty() }
            ?.let { key -> decoder.candidatesForPinyin(key, limit = 128).firstOrNull {
                it.text == selection.text && it.consumedPinyinLength == selection.consumedPinyinLength
            } }
        selected?.let(decoder::chooseCandidate)
        decoder.flushUserDictionary()
    }

    /**
     * A rejection marks the typed form as wrong in the store. A discard just drops the event.
     */
    private fun resolveProvisionalCandidateLearning(eventID: String, shouldRejectTypedForm: Boolean) {
        if (shouldRejectTypedForm) {
            store?.rejectProvisionalSelection(eventID)
        } else {
            store?.discardProvisionalSelection(eventID)
        }
    }

    private fun newEventID(): String = UUID.randomUUID().toString()
}
