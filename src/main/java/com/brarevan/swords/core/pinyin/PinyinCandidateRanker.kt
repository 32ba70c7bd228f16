/*
 * Builds the visible pinyin candidate list in stages. It first decides which correction rows may
 * appear: a few corrected sentences per route, then compatibility corrections, all sharing one
 * budget. It then sorts with an extra per-bucket correction depth penalty, removes repeated
 * identities, and promotes learned or confident synthetic rows into the first slots. Finally it
 * caps generated rows, cuts the list to the limit and appends single-character fallbacks.
 * CandidateRankingStrategy decides how two candidates compare; this object chooses which rows
 * enter and what extra penalty is passed in. All working state is local to one ranked call.
 */
package com.brarevan.swords.core.pinyin

object PinyinCandidateRanker {
    /**
     * Callers may pass this as singleCharacterFallbackLimit; ranked defaults that parameter to 0,
     * which appends no fallbacks.
     */
    const val DEFAULT_SINGLE_CHARACTER_FALLBACK_LIMIT = 8
    /** Most generated (synthetic) candidates kept in the visible result. */
    private const val MAX_WEAK_GENERATED_CANDIDATE_COUNT = 2
    /**
     * Number of corrected-sentence routes explored when no exact full-coverage
     * reading has a usable language cost, and when one does.
     */
    private const val MAX_CORRECTED_SENTENCE_ROUTE_COUNT_WITHOUT_EXACT_INPUT = 1
    private const val MAX_CORRECTED_SENTENCE_ROUTE_COUNT_WITH_EXACT_INPUT = 2
    /**
     * Upper clamp for a route's own correctionRouteSentenceLimit.
     */
    private const val MAX_CORRECTED_SENTENCES_PER_ROUTE = 3
    /**
     * Returns at most limit ranked rows, plus up to singleCharacterFallbackLimit appended
     * fallbacks, so the result can be longer than limit. correctionCandidateLimit is the shared
     * slot budget for corrected sentences and compatibility corrections. Strongly personalized
     * correction rows bypass that budget and always compete normally.
     */
    fun ranked(
        candidates: List<PinyinRankingCandidate>,
        limit: Int,
        correctionCandidateLimit: Int = Int.MAX_VALUE,
        singleCharacterFallbackLimit: Int = 0,
    ): List<PinyinRankingCandidate> {
        // Zero or negative limit short-circuits before any work.
        if (limit <= 0) return emptyList()

        // Highest composition confidence per synthetic composition identity.
        val compositionConfidenceByIdentity = hashMapOf<String, Int>()
        for (candidate in candidates) {
            if (candidate.signals.isSyntheticComposition) {
                // One identity can arrive on several rows, so the highest confidence wins; a
                // missing entry counts as 0, so negative confidences are stored as 0.
                compositionConfidenceByIdentity[candidate.identity] = maxOf(
                    compositionConfidenceByIdentity[candidate.identity] ?: 0,
                    candidate.signals.compositionConfidence,
                )
            }
        }

        // Best language cost among exact, non-generated full-coverage readings.
        val bestExactFullLanguageCost = candidates
            .mapNotNull { candidate ->
                val signals = candidate.signals
                if (!signals.isCorrectionCandidate &&
                    !signals.isSyntheticLearnedCandidate &&
                    !signals.isSyntheticComposition &&
                    signals.isFullCoverage
                ) {
                    // NaN, infinite or negative costs are ignored; if no reading qualifies the
                    // result is null, and route exploration drops to one route.
                    signals.languageCost?.takeIf { it.isFinite() && it >= 0.0 }
                } else {
                    null
                }
            }.minOrNull()

        // A negative budget acts as 0, so no non-personalized correction row survives the later
        // filter.
        val maxCorrectionCandidate = correctionCandidateLimit.coerceAtLeast(0)
        val signalComparator = Comparator<PinyinRankingCandidate> { a, b ->
            CandidateRankingStrategy.compareSignals(a.signals, b.signals)
        }

        // ── Corrected-sentence helpers ──
        val selectedCorrectedSentences = selectedCorrectedSentenceIdentities(
            candidates,
            maxCorrectionCandidate,
            bestExactFullLanguageCost,
            signalComparator,
        )
        // Compatibility corrections get whatever budget the distinct corrected-sentence identities
        // leave: budget 5 with 3 selected sentence identities leaves 2 slots. An identity selected
        // on two routes counts once.
        val selectedCompatibilityCount = (
            maxCorrectionCandidate - selectedCorrectedSentences.map { it.candidateIdentity }.toSet().size
        ).coerceAtLeast(0)
        val seenIdentities = hashSetOf<String>()
        val selectedCompatibilityCandidates = mutableListOf<PinyinRankingCandidate>()
        val selectedCorrectionCandidates = mutableListOf<PinyinRankingCandidate>()
        // Best-first order means the first row seen per identity wins. A non-correction row that
        // sorts earlier blocks later correction rows with the same identity, while a skipped
        // correction row leaves its identity free.
        for (candidate in candidates.sortedWith(signalComparator)) {
            if (candidate.identity in seenIdentities) continue
            val signals = candidate.signals
            // Strongly personalized corrections take no budget and are not recorded here; the
            // later filter lets them through unconditionally.
            if (signals.isCorrectionCandidate && !signals.isStronglyPersonalized) {
                if (signals.isCorrectedSentenceCandidate) {
                    if (
                        CorrectedSentenceIdentity(
                            correctionRouteOrder = signals.correctionRouteOrder,
                            candidateIdentity = candidate.identity,
                        ) !in selectedCorrectedSentences
                    ) {
                        continue
                    }
                } else {
                    if (selectedCompatibilityCandidates.size >= selectedCompatibilityCount) continue
                    selectedCompatibilityCandidates += candidate
                }
                selectedCorrectionCandidates += candidate
            }
            // Only kept rows claim their identity.
            seenIdentities += candidate.identity
        }

        // ── Bucket-depth penalty data ──
        // Best finite rawPenalty per (sourceTier, consumedLength) across the
        // selected full-coverage correction candidates; corrected sentences
        // only count their first engine row.
        val bucketMinRawPenalty = hashMapOf<RankingBucket, Double>()
        for (candidate in candidates) {
            val signals = candidate.signals
            if (!signals.isCorrectionCandidate ||
                !signals.isFullCoverage ||
                signals.isStronglyPersonalized
            ) {
                continue
            }
            val raw = signals.rankingCorrectionPenalty
            if (!raw.isFinite() || raw < 0.0) continue
            // Only rows actually selected above set a bucket's baseline, so a dropped deep
            // correction cannot lower it.
            if (candidate !in selectedCorrectionCandidates) continue
            // A corrected sentence contributes only its engineOrder 0 row, so further sentences on
            // a route do not set the baseline.
            if (signals.isCorrectedSentenceCandidate && signals.engineOrder != 0) continue
            val bucket = RankingBucket(signals.sourceTier, signals.consumedLength)
            val current = bucketMinRawPenalty[bucket]
            if (current == null || raw < current) {
                bucketMinRawPenalty[bucket] = raw
            }
        }
        // Extra penalty for a selected full-coverage correction, measured against the best penalty
        // in its (sourceTier, consumedLength) bucket; relativeCorrectionDepthPenalty turns the
        // pair into a number. Non-corrections, personalized rows and buckets without a baseline
        // get 0.
        fun additionalDepthPenalty(candidate: PinyinRankingCandidate): Double {
            val signals = candidate.signals
            if (!signals.isCorrectionCandidate ||
                !signals.isFullCoverage ||
                signals.isStronglyPersonalized
            ) {
                return 0.0
            }
            val bucket = RankingBucket(signals.sourceTier, signals.consumedLength)
            val best = bucketMinRawPenalty[bucket] ?: return 0.0
            return CandidateRankingStrategy.relativeCorrectionDepthPenalty(
                signals.rankingCorrectionPenalty,
                best,
            )
        }

        // ── Rank with the relative correction depth penalty ──
        // Correction candidates that were not selected above are dropped.
        val relaxedRanked = candidates
            .sortedWith(
                Comparator { a, b ->
                    CandidateRankingStrategy.compareSignals(
                        a.signals,
                        b.signals,
                        additionalDepthPenalty(a),
                        additionalDepthPenalty(b),
                    )
                }
            )
        // The filter drops unselected corrections, and distinctBy keeps the first, best-ranked row
        // of each identity because filtering preserves sorted order.
        val uniqueRelaxed = relaxedRanked
            .filter { candidate ->
                val signals = candidate.signals
                !signals.isCorrectionCandidate ||
                    signals.isStronglyPersonalized ||
                    candidate in selectedCorrectionCandidates
            }
            .distinctBy { it.identity }
            .sortedWith(
                Comparator { a, b ->
                    CandidateRankingStrategy.compareSignals(
                        a.signals,
                        b.signals,
                        additionalDepthPenalty(a),
                        additionalDepthPenalty(b),
                    )
                }
            )

        // Learned preferences that should reach the first slots.
        val minSyntheticInResult = minOf(2, maxOf(0, limit - 1))
        // Promotion count is min(2, limit - 1): limit 1 gives 0, limit 2 gives 1, limit 3 or more
        // gives 2, so at least one slot stays free of promotion.
        val promotedSyntheticPreferences =
            uniqueRelaxed
                .filter { candidate ->
                    (
                        candidate.signals.isUserLearnedCandidate ||
                            candidate.signals.isExactLearnedComposition
                        ) &&
                        candidate.signals.preferenceScore > 0.0 &&
                        !candidate.signals.isStronglyPersonalized
                }.take(minSyntheticInResult)
                .toMutableList()

        // Backfill with confident synthetic compositions if learned ones don't
        // occupy enough slots.
        if (promotedSyntheticPreferences.size < minSyntheticInResult) {
            // Identities already promoted are excluded so backfill never adds the same row twice.
            val alreadyPromoted = promotedSyntheticPreferences.map { it.identity }.toSet()
            val neededCount = minSyntheticInResult - promotedSyntheticPreferences.size
            val syntheticCandidates =
                uniqueRelaxed
                    .filter { candidate ->
                        val compositionConfidence = compositionConfidenceByIdentity[candidate.identity] ?: 0
                        // Confidence is looked up by identity, so only identities that had a
                        // synthetic composition row with confidence 2 or more qualify, whichever
                        // row of that identity survived deduplication.
                        compositionConfidence >= 2 &&
                            !candidate.signals.isStronglyPersonalized &&
                            candidate.identity !in alreadyPromoted
                    }
            val backfillCandidates =
                syntheticCandidates
                    .sortedWith { a, b ->
                        val confidenceA = compositionConfidenceByIdentity[a.identity] ?: 0
                        val confidenceB = compositionConfidenceByIdentity[b.identity] ?: 0
                        if (confidenceA == confidenceB) {
                            CandidateRankingStrategy.compareSignals(
                                a.signals,
                                b.signals,
                                additionalDepthPenalty(a),
                                additionalDepthPenalty(b),
                            )
                        } else {
                            // Higher confidence sorts first; equal confidences fall back to the
                            // depth-penalized signal order.
                            confidenceB - confidenceA
                        }
                    }.take(neededCount)
            promotedSyntheticPreferences.addAll(backfillCandidates)
        }

        // Cap generated candidates so they don't crowd out real phrase/engine
        // alternatives; promoted ones take their budget first.
        val generatedBudgetLimit =
            minOf(
                MAX_WEAK_GENERATED_CANDIDATE_COUNT,
                limit,
            )
        // Promoted generated rows claim the generated budget first. Promotion takes at most min(2,
        // limit - 1) rows, which never exceeds min(2, limit), so they always fit.
        val generatedDisplayIdentities = hashSetOf<String>()
        for (candidate in promotedSyntheticPreferences) {
            if (isBudgetedGeneratedCandidate(candidate)) {
                generatedDisplayIdentities += candidate.identity
            }
        }
        // Remaining budget goes to generated rows in ranked order; for example limit 5, one
        // promoted generated row, then the best other generated row fills the second slot.
        if (generatedDisplayIdentities.size < generatedBudgetLimit) {
            for (candidate in uniqueRelaxed) {
                if (isBudgetedGeneratedCandidate(candidate)) {
                    generatedDisplayIdentities += candidate.identity
                    if (generatedDisplayIdentities.size >= generatedBudgetLimit) break
                }
            }
        }
        // Non-generated rows always pass; a generated row passes only if its identity won a budget
        // slot.
        val cappedRelaxed =
            uniqueRelaxed.filter { candidate ->
                !isBudgetedGeneratedCandidate(candidate) ||
                    candidate.identity in generatedDisplayIdentities
            }

        val visibleCandidates = cappedRelaxed.take(limit).toMutableList()

        // ── Keep promoted candidates inside the visible limit ──
        // A promoted candidate cut off by the limit replaces the last
        // visible row that is not itself promoted.
        if (promotedSyntheticPreferences.isNotEmpty()) {
            val promotedIds = promotedSyntheticPreferences.map { it.identity }.toSet()
            val visibleIds = visibleCandidates.map { it.identity }.toSet()
            for (candidate in promotedSyntheticPreferences) {
                if (candidate.identity in visibleIds) continue
                // A missing promoted row replaces the last non-promoted visible row and is
                // appended at the end, not at its ranked position: visible [A, B, C] with promoted
                // P becomes [A, B, P]. The loop stops once every visible row is promoted.
                val tailNonPromotedIdx = visibleCandidates.indexOfLast { it.identity !in promotedIds }
                if (tailNonPromotedIdx >= 0) {
                    visibleCandidates.removeAt(tailNonPromotedIdx)
                    visibleCandidates.add(candidate)
                } else break
            }
        }

        // Append direct single-character fallbacks, at most one per
        // (text, consumedLength) already shown.
        val maxForcedSingleCharacterFallbacks = maxOf(0, singleCharacterFallbackLimit)
        // Groups cover every visible row, not only single characters, so a fallback never repeats
        // a shown (text, consumedLength) pair.
        if (maxForcedSingleCharacterFallbacks > 0) {
            val existingSingleCharacterGroups =
                visibleCandidates
                    .map { candidate -> SelectionIdentity(candidate.text, candidate.consumedLength) }
                    .toHashSet()
            var addedDirectFallbacks = 0
            // Scans relaxedRanked, which still holds unselected corrections and repeated
            // identities; isDirectSingleCharacterFallback rejects corrections and the group check
            // rejects repeats.
            for (candidate in relaxedRanked) {
                if (!isDirectSingleCharacterFallback(candidate)) {
                    continue
                }
                val group = SelectionIdentity(candidate.text, candidate.consumedLength)
                // add returns false for a group already present, which also stops two fallbacks
                // sharing text and consumed length.
                if (!existingSingleCharacterGroups.add(group)) {
                    continue
                }
                visibleCandidates += candidate
                addedDirectFallbacks += 1
                if (addedDirectFallbacks >= maxForcedSingleCharacterFallbacks) {
                    break
                }
            }
        }

        return visibleCandidates
    }

    /**
     * Picks corrected sentences in two passes. First, each route's best engineOrder 0 row that
     * passes shouldExploreCorrectedSentence represents the route, and the top one or two routes
     * are kept. Then each kept route, in ranked order, contributes rows in engineOrder order until
     * its own limit or the shared slot budget runs out. The second pass does not skip strongly
     * personalized rows or recheck exploration.
     */
    private fun selectedCorrectedSentenceIdentities(
        candidates: List<PinyinRankingCandidate>,
        correctionCandidateLimit: Int,
        bestExactFullLanguageCost: Double?,
        comparator: Comparator<PinyinRankingCandidate>,
    ): Set<CorrectedSentenceIdentity> {
        if (correctionCandidateLimit <= 0) return emptySet()

        var remainingDisplaySlots = correctionCandidateLimit
        val bestRelaxedRouteCandidate = hashMapOf<Int, PinyinRankingCandidate>()
        for (candidate in candidates) {
            if (!candidate.isEligibleCorrectedSentence()) continue
            val signals = candidate.signals
            if (signals.isStronglyPersonalized) continue
            if (signals.engineOrder != 0) continue
            if (!CandidateRankingStrategy.shouldExploreCorrectedSentence(signals, bestExactFullLanguageCost)) continue
            val existing = bestRelaxedRouteCandidate[signals.correctionRouteOrder]
            if (
                existing == null ||
                comparator.compare(candidate, existing) < 0
            ) {
                // A route is keyed by correctionRouteOrder; the comparator decides which row
                // represents it.
                bestRelaxedRouteCandidate[signals.correctionRouteOrder] = candidate
            }
        }

        // An exact full-coverage reading with a usable cost allows two routes; without one, only
        // one.
        val routeLimit =
            if (bestExactFullLanguageCost != null) {
                MAX_CORRECTED_SENTENCE_ROUTE_COUNT_WITH_EXACT_INPUT
            } else {
                MAX_CORRECTED_SENTENCE_ROUTE_COUNT_WITHOUT_EXACT_INPUT
            }
        val selectedRoutes =
            bestRelaxedRouteCandidate.values
                .sortedWith(comparator)
                .distinctBy { it.identity }
                .take(routeLimit)
        val selectedSentences = hashSetOf<CorrectedSentenceIdentity>()
        for (routeCandidate in selectedRoutes) {
            if (remainingDisplaySlots <= 0) break
            val routeOrder = routeCandidate.signals.correctionRouteOrder
            // Clamped to 1..3: a declared limit of 0 becomes 1, and 5 becomes 3.
            val routeSentenceLimit =
                routeCandidate.signals.correctionRouteSentenceLimit
                    .coerceAtLeast(1)
                    .coerceAtMost(MAX_CORRECTED_SENTENCES_PER_ROUTE)
            val selectedRowsForRoute =
                candidates
                    .filter { candidate ->
                        candidate.signals.correctionRouteOrder == routeOrder &&
                            candidate.isEligibleCorrectedSentence()
                    }.sortedWith { a, b ->
                        if (a.signals.engineOrder != b.signals.engineOrder) {
                            // Lower engineOrder comes first; the comparator only breaks ties.
                            a.signals.engineOrder - b.signals.engineOrder
                        } else {
                            comparator.compare(a, b)
                        }
                    }.take(minOf(routeSentenceLimit, remainingDisplaySlots))
            for (candidate in selectedRowsForRoute) {
                selectedSentences += CorrectedSentenceIdentity(routeOrder, candidate.identity)
                // Slots are spent per row, so a route taking 2 rows from a budget of 3 leaves 1
                // for the next route.
                remainingDisplaySlots--
            }
        }
        return selectedSentences
    }

    /**
     * A full-coverage corrected sentence with non-negative engineOrder qualifies. If it has
     * abbreviated syllables, it also needs high confidence and an abbreviation mix that
     * isMixedAbbreviation accepts.
     */
    private fun PinyinRankingCandidate.isEligibleCorrectedSentence(): Boolean {
        val signals = this.signals
        return signals.isCorrectionCandidate &&
            signals.isCorrectedSentenceCandidate &&
            signals.isFullCoverage &&
            (
                abbreviatedSyllableCount == 0 ||
                    (
                        signals.isHighConfidenceCorrection &&
                            CandidateRankingStrategy.isMixedAbbreviation(
                                consumedSyllableCount,
                                abbreviatedSyllableCount,
                            )
                        )
                ) &&
            signals.engineOrder >= 0
    }

    /**
     * Generated means a synthetic composition, or a synthetic learned row with positive
     * preference; strongly personalized rows are never budgeted.
     */
    private fun isBudgetedGeneratedCandidate(candidate: PinyinRankingCandidate): Boolean {
        val signals = candidate.signals
        if (signals.isStronglyPersonalized) return false
        return signals.isSyntheticComposition ||
            (signals.isSyntheticLearnedCandidate && signals.preferenceScore > 0.0)
    }

    /**
     * Value-equality key: the same identity on two routes forms two distinct entries.
     */
    private data class CorrectedSentenceIdentity(
        val correctionRouteOrder: Int,
        val candidateIdentity: String,
    )

    /**
     * Key for the per-bucket best correction penalty.
     */
    private data class RankingBucket(val sourceTier: Int, val consumedLength: Int)

    /**
     * Key that stops a fallback from duplicating a shown text at the same consumed length.
     */
    private data class SelectionIdentity(val text: String, val consumedLength: Int)

    /**
     * A plain dictionary single character: one character, one syllable, one lemma and a positive
     * consumed length. It must have a finite non-negative language cost and must not cover the
     * whole input. Correction and synthetic rows never qualify.
     */
    private fun isDirectSingleCharacterFallback(candidate: PinyinRankingCandidate): Boolean {
        val signals = candidate.signals
        val languageCost = signals.languageCost ?: return false
        if (!languageCost.isFinite() || languageCost < 0.0) return false
        return candidate.text.length == 1 &&
            candidate.consumedLength > 0 &&
            candidate.consumedSyllableCount == 1 &&
            signals.lemmaCount == 1 &&
            !signals.isFullCoverage &&
            !signals.isCorrectionCandidate &&
            !signals.isSyntheticLearnedCandidate &&
            !signals.isSyntheticComposition
    }
}
