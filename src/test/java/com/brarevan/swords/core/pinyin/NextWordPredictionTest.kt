/*
 * Tests how typed text is cut into prediction history and context keys, how learned next-word
 * choices are stored and outrank built-in continuations, and when the English fallback list is
 * used. Learning goes through a real store file, which use closes at the end.
 */
package com.brarevan.swords.core.pinyin

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NextWordPredictionTest {
    @Test
    fun historyIsTheTextAfterTheLastBoundary() {
        // History keeps only the text after the last boundary, here the space, capped to its last
        // 3 characters; a trailing comma leaves nothing.
        assertEquals("好世界", NextWordPredictionEngine.predictionHistory("hi 你好世界", 3))
        assertEquals("", NextWordPredictionEngine.predictionHistory("你好，"))
        assertEquals(listOf("我爱", "爱"), NextWordPredictionEngine.predictionHistories("今天，我爱"))
        // Whitespace-only terms are dropped, and the rest are joined by the unit separator U+001F,
        // longest context first, then the last term alone.
        assertEquals(listOf("feel\u001Ffree", "free"), NextWordPredictionEngine.contextKeys(listOf("feel", " ", "free")))
    }

    @Test
    fun learnedContinuationOfHistoryOutranksBuiltInOnes() {
        val store = AdaptiveLexiconStore.open(
            File(RuntimeEnvironment.getApplication().filesDir, "next_word.db").absolutePath,
        )!!
        store.use {
            val terms = listOf(NextWordPredictionEngine.predictionHistory("昨天说过，我爱", 20))
            val keys = NextWordPredictionEngine.contextKeys(terms)
            assertTrue(store.recordNextWordSelection(keys, "猫", skippedTexts = emptyList()))
            assertTrue(store.recordNextWordSelection(keys, "狗", skippedTexts = listOf("猫")))
            // 狗 ends with two selections while 猫 has one and was skipped once, so 狗 ranks above 猫.
            assertTrue(store.recordNextWordSelection(keys, "狗", skippedTexts = emptyList()))
            val learned = store.nextWordPreferences(keys).map { LearnedNextWordPrediction(it.text, it.score) }
            assertEquals(listOf("狗", "猫"), learned.map { it.text })

            // Learned 狗 leads; the built-in continuations of 我爱 and the model's words follow by score.
            val predictions = NextWordPredictionEngine.predictions(terms, learned, listOf("我爱", "的"))
            assertEquals(listOf("狗", "你", "中国", "的"), predictions.take(4).map { it.text })
            // The latest term never predicts itself.
            assertTrue(predictions.none { it.text == "我爱" })
            // A candidate that starts a prediction still gets context credit.
            assertEquals(predictions.first().score, NextWordPredictionEngine.contextualScore("狗", predictions), 0.0)
            assertTrue(NextWordPredictionEngine.contextualScore("生", predictions) == 0.0)
        }
    }

    @Test
    fun englishFallbackOnlyForLatinContext() {
        // A Latin-letter context with no known continuation falls back to English words led by
        // "the"; Chinese or blank context gets no fallback.
        assertEquals("the", NextWordPredictionEngine.predictions(listOf("zzz"), emptyList()).first().text)
        assertTrue(NextWordPredictionEngine.predictions(listOf("哈哈哈"), emptyList()).isEmpty())
        assertTrue(NextWordPredictionEngine.predictions(listOf(" "), emptyList(), listOf("的")).isEmpty())
    }
}
