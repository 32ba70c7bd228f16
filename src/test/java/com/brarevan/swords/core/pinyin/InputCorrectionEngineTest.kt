package com.brarevan.swords.core.pinyin

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InputCorrectionEngineTest {
    private fun variants(
        input: String,
        observations: List<InputTouchObservation> = emptyList(),
        maxPenalty: Double = 1.7,
        isValidFullPinyin: ((String) -> Boolean)? = null,
        restoredCost: ((String) -> Double?)? = null,
    ) = InputCorrectionEngine.pinyinVariants(input, observations, 12, 1, maxPenalty, isValidFullPinyin, restoredCost)

    @Test
    fun literalReadingIsTheRawInputOnly() {
        // The pipeline's literal call: one variant, no substitutions, zero penalty.
        assertEquals(
            listOf(InputCorrectionVariant("nihap", 0.0, 0)),
            InputCorrectionEngine.pinyinVariants("NIHAP", emptyList(), 1, 0, 0.0),
        )
    }

    @Test
    fun typoVariantsCoverNeighbourKeysTranspositionAndOmittedMedial() {
        val byText = variants("inhap").associateBy { it.text }
        assertEquals(InputCorrectionVariant("inhap", 0.0, 0), variants("inhap").first())
        assertEquals(InputCorrectionVariant("inhao", 0.82, 1), byText["inhao"])
        // A swap of two adjacent letters costs less than a neighbour key and counts no substitution.
        assertEquals(InputCorrectionVariant("nihap", 0.68, 0), byText["nihap"])
        // Swap and neighbour together exceed a tight penalty cap.
        assertTrue("nihao" !in variants("inhap", maxPenalty = 1.0).map { it.text })

        assertEquals(InputCorrectionVariant("xiang", 0.72, 0), variants("xang").single { it.text == "xiang" })
        assertEquals(InputCorrectionVariant("duo", 0.72, 0), variants("do").single { it.text == "duo" })
    }

    @Test
    fun touchAlternativeCheaperThanNeighbourRanksFirst() {
        val touches = "nihap".map { InputTouchObservation.exact(it) }.toMutableList()
        touches[4] = InputTouchObservation('p', listOf(InputTouchAlternative('p', 0.0), InputTouchAlternative('o', 0.3)))
        val result = variants("nihap", touches)
        assertEquals(InputCorrectionVariant("nihao", 0.3, 1), result[1])
        // Observations that do not line up with the input are ignored.
        assertEquals(0.82, variants("nihap", touches.take(4)).single { it.text == "nihao" }.penalty, 0.0)
    }

    @Test
    fun restoredOmittedLettersComeLastOrderedByLanguageCost() {
        val valid = setOf("zhang", "zhong", "zheng")
        val costs = mapOf("zhang" to 900.0, "zhong" to 300.0)
        val result = variants("zhng", isValidFullPinyin = valid::contains, restoredCost = costs::get)
        // zheng has no usable cost and is dropped; the others follow every other variant.
        assertEquals(
            listOf(InputCorrectionVariant("zhong", 0.72, 1), InputCorrectionVariant("zhang", 0.72, 1)),
            result.takeLast(2),
        )
        assertTrue("zheng" !in result.map { it.text })
        // Without a validator nothing is restored.
        assertTrue(variants("zhng").none { it.text.length == 5 })
    }
}
