/*
 * Pins down how pinyin candidates are scored, given a source tier and ordered, including the
 * quotas on correction and synthetic rows and the promotion of user-learned rows. The signals
 * helper builds ranking signals with neutral defaults, so each test changes only the fields it
 * checks. The row helper wraps those signals in a candidate whose consumed length is taken from
 * them.
 */
package com.brarevan.swords.core.pinyin

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CandidateRankingTest {
    private fun signals(
        tier: Int = 0,
        consumed: Int = 4,
        cost: Double? = 1000.0,
        preference: Double = 0.0,
        engineOrder: Int = 0,
        stableOrder: Int = 0,
        personalized: Boolean = false,
        correction: Boolean = false,
        synthetic: Boolean = false,
        lemmaCount: Int = 1,
        fullCoverage: Boolean = true,
        userLearned: Boolean = false,
        penalty: Double = 0.0,
    ) = CandidateRankingSignals(
        preference, 0.0, tier, false, consumed, penalty, cost, lemmaCount, engineOrder, stableOrder,
        false, personalized, isUserLearnedCandidate = userLearned, isSyntheticComposition = synthetic,
        compositionConfidence = if (synthetic) 2 else 0, isCorrectionCandidate = correction,
        isFullCoverage = fullCoverage,
    )

    private fun row(text: String, signals: CandidateRankingSignals, consumedSyllables: Int = 2) =
        PinyinRankingCandidate(text, null, text, "", "", signals.consumedLength, consumedSyllables, 0, signals)

    /**
     * corrections defaults to no cap and fallbacks to 0; only texts are returned, so orders
     * compare as plain string lists.
     */
    private fun ranked(vararg rows: PinyinRankingCandidate, limit: Int = 10, corrections: Int = Int.MAX_VALUE, fallbacks: Int = 0) =
        PinyinCandidateRanker.ranked(rows.toList(), limit, corrections, fallbacks).map { it.text }

    @Test
    fun rankingScoreWorkedExample() {
        // Preference 300, penalty 0.1 (320), cost 4000 and engine order 2 (8).
        assertEquals(-4028.0, CandidateRankingStrategy.rankingScore(signals(preference = 300.0, penalty = 0.1, cost = 4000.0, engineOrder = 2)), 1e-9)
    }

    @Test
    fun sourceTierRules() {
        // Full coverage with exact input, or with cross-input promotion allowed, is tier 0; other
        // full-coverage rows are tier 1 unless they are abbreviated corrections (3); partial
        // coverage is tier 2 on exact input and 3 otherwise.
        assertEquals(0, CandidateRankingStrategy.sourceTier(fullCoverage = true, exactInput = true))
        assertEquals(0, CandidateRankingStrategy.sourceTier(true, false, allowsCrossInputPromotion = true))
        assertEquals(1, CandidateRankingStrategy.sourceTier(true, false))
        assertEquals(3, CandidateRankingStrategy.sourceTier(true, false, isAbbreviatedCorrection = true))
        assertEquals(2, CandidateRankingStrategy.sourceTier(false, true))
        assertEquals(3, CandidateRankingStrategy.sourceTier(false, false))
    }

    @Test
    fun orderIsTierThenLengthThenPersonalisationThenScore() {
        val result = ranked(
            row("cheap-tier1", signals(tier = 1, cost = 10.0)),
            row("partial", signals(consumed = 2, cost = 10.0)),
            row("costly", signals(cost = 9000.0)),
            row("mine", signals(cost = 9999.0, preference = 700.0, personalized = true)),
            row("best", signals(cost = 500.0)),
        )
        // The tier-1 row comes last despite the lowest cost, the partial row just before it, and
        // among full tier-0 rows the personalised one leads before cost orders the rest.
        assertEquals(listOf("mine", "best", "costly", "partial", "cheap-tier1"), result)
        // Identical signals keep their stable order.
        assertEquals(listOf("a", "b"), ranked(row("b", signals(stableOrder = 2)), row("a", signals(stableOrder = 1))))
    }

    @Test
    fun quotasLimitCorrectionsAndGeneratedRows() {
        val result = ranked(
            row("exact", signals(cost = 5000.0)),
            row("fix1", signals(tier = 1, correction = true, penalty = 0.8)),
            row("fix2", signals(tier = 1, correction = true, penalty = 0.9)),
            row("gen1", signals(tier = 1, synthetic = true)),
            row("gen2", signals(tier = 1, synthetic = true, cost = 2000.0)),
            row("gen3", signals(tier = 1, synthetic = true, cost = 3000.0)),
            corrections = 1,
        )
        // With a correction quota of 1, only fix1, the lower penalty, survives and is placed after
        // the generated rows; gen3 is dropped as well.
        assertEquals(listOf("exact", "gen1", "gen2", "fix1"), result)
    }

    @Test
    fun learnedRowIsPromotedIntoTheVisibleLimitAndSingleCharactersFollow() {
        val result = ranked(
            row("一", signals(cost = 100.0)),
            row("二", signals(cost = 200.0)),
            row("三", signals(cost = 300.0)),
            row("学过", signals(tier = 1, preference = 300.0, userLearned = true)),
            row("单", signals(consumed = 2, fullCoverage = false), consumedSyllables = 1),
            limit = 3,
            fallbacks = 1,
        )
        // The learned row replaces the last visible row; a single character is appended past the limit.
        assertEquals(listOf("一", "二", "学过", "单"), result)
        // A limit of zero yields an empty list even for a single valid row.
        assertTrue(ranked(row("一", signals()), limit = 0).isEmpty())
    }
}
