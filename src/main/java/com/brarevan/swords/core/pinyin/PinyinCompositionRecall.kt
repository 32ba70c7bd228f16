/*
 * Recalls phrases made of two two-character lemmas that together cover the whole pinyin input.
 * Prefix lemmas come from the caller, and the decodeSuffix callback is called once for each chosen
 * split point to decode the rest of the input. A pair is kept only if the coherence index gives
 * enough support at the join between its two texts. Surviving pairs add up their costs, ranks and
 * counts, are deduplicated by text, and are ordered with one shared comparator. The object holds
 * no mutable state, so each call stands alone.
 */
package com.brarevan.swords.core.pinyin

/**
 * Composer for full-length pinyin phrases built from two whole lemmas.
 *
 * It requires coherence support at the boundary between the two halves, then
 * prices the phrase by summing the costs and ranks of both halves.
 */
object PinyinCompositionRecall {
    /**
     * Each half must be a whole lemma of two characters spanning two syllables, so an input
     * shorter than four characters yields nothing.
     */
    private const val REQUIRED_COMPONENT_CHARACTER_COUNT = 2
    private const val COMPONENT_LIMIT = 48
    private const val MINIMUM_BOUNDARY_SUPPORT = 2

    /**
     * Higher boundary support wins first, then lower summed language cost, lower summed decoder
     * rank, a split nearer the middle, and finally text order, so ties always resolve the same
     * way.
     */
    private val preferredComparator = Comparator<PinyinCompositionCandidate> { first, second ->
        when {
            first.boundarySupport != second.boundarySupport ->
                second.boundarySupport.compareTo(first.boundarySupport)
            first.languageCost != second.languageCost ->
                first.languageCost.compareTo(second.languageCost)
            first.decoderRank != second.decoderRank ->
                first.decoderRank.compareTo(second.decoderRank)
            first.splitImbalance != second.splitImbalance ->
                first.splitImbalance.compareTo(second.splitImbalance)
            else -> first.text.compareTo(second.text)
        }
    }

    fun candidates(
        input: String,
        prefixCandidates: List<PinyinCompositionComponent>,
        coherenceIndex: PinyinCompositionCoherenceIndex,
        maximumSplits: Int = 5,
        resultLimit: Int = 8,
        decodeSuffix: (suffix: String, limit: Int) -> List<PinyinCompositionComponent>,
    ): List<PinyinCompositionCandidate> {
        val inputLength = input.length
        if (inputLength < REQUIRED_COMPONENT_CHARACTER_COUNT * 2 ||
            maximumSplits <= 0 ||
            resultLimit <= 0
        ) {
            return emptyList()
        }

        // Eligible prefixes are grouped by how much input they consume, and each group's length
        // becomes a split point that leaves at least two characters for the suffix.
        val leftComponentsByLength = prefixCandidates.asSequence()
            .filter { it.isEligible }
            .filter { it.consumedInputLength in REQUIRED_COMPONENT_CHARACTER_COUNT..inputLength - REQUIRED_COMPONENT_CHARACTER_COUNT }
            .groupBy { it.consumedInputLength }
        // Prefer split points closest to the middle of the input.
        val splitPoints = leftComponentsByLength.keys
            .sortedWith(
                compareBy<Int> { kotlin.math.abs(inputLength - 2 * it) }
                    .thenBy { it },
            )
            .take(maximumSplits)

        val candidatesByText = HashMap<String, PinyinCompositionCandidate>()
        for (splitPoint in splitPoints) {
            val suffix = input.substring(splitPoint)
            // Only eligible lemmas that consume the entire suffix are kept, so every phrase covers
            // the input from end to end.
            val rightComponents = decodeSuffix(suffix, COMPONENT_LIMIT)
                .asSequence()
                .filter { it.isEligible && it.consumedInputLength == suffix.length }
                .sortedBy { it.decoderRank }
                .take(COMPONENT_LIMIT)
                .toList()
            if (rightComponents.isEmpty()) continue

            val leftComponents = leftComponentsByLength[splitPoint].orEmpty()
                .sortedBy { it.decoderRank }
                .take(COMPONENT_LIMIT)
            // For a six-character input, split 3 gives imbalance 0, while splits 2 and 4 both give
            // 2, and the split-point sort puts 2 before 4.
            val splitImbalance = kotlin.math.abs(inputLength - 2 * splitPoint)
            for (left in leftComponents) {
                for (right in rightComponents) {
                    val boundarySupport = coherenceIndex.boundarySupport(
                        left = left.text,
                        right = right.text,
                    )
                    if (boundarySupport < MINIMUM_BOUNDARY_SUPPORT) continue

                    // Keys and initials are joined left then right, and the numeric fields are
                    // summed, so decoderRank 1 plus 3 gives 4.
                    val candidate = PinyinCompositionCandidate(
                        text = left.text + right.text,
                        canonicalPinyinKey = left.canonicalPinyinKey + right.canonicalPinyinKey,
                        initials = left.initials + right.initials,
                        consumedSyllableCount = left.consumedSyllableCount +
                            right.consumedSyllableCount,
                        abbreviatedSyllableCount = left.abbreviatedSyllableCount +
                            right.abbreviatedSyllableCount,
                        languageCost = left.languageCost + right.languageCost,
                        boundarySupport = boundarySupport,
                        decoderRank = left.decoderRank + right.decoderRank,
                        splitImbalance = splitImbalance,
                    )
                    // The same text can arise from different splits or readings, and only the one
                    // the comparator ranks first is kept.
                    val existing = candidatesByText[candidate.text]
                    if (existing == null || preferredComparator.compare(candidate, existing) < 0) {
                        candidatesByText[candidate.text] = candidate
                    }
                }
            }
        }

        // The final order reuses the deduplication comparator before the list is cut to
        // resultLimit.
        return candidatesByText.values
            .sortedWith(preferredComparator)
            .take(resultLimit)
    }

    private val PinyinCompositionComponent.isEligible: Boolean
        get() = isWholeLemma &&
            text.length == REQUIRED_COMPONENT_CHARACTER_COUNT &&
            consumedSyllableCount == REQUIRED_COMPONENT_CHARACTER_COUNT &&
            languageCost.isFinite() &&
            languageCost >= 0.0
}
