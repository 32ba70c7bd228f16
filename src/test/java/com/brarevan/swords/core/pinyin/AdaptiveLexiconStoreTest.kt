/*
 * Tests the SQLite-backed store that learns which candidate is picked for a pinyin input. Each
 * test opens the store on a file in the app's files directory and closes it afterwards. Selections
 * are recorded as a text plus three key forms, and preferences(input) returns scored rows for one
 * key. Provisional selections are journaled by event id and later confirmed, discarded or
 * rejected, each at most once.
 */
package com.brarevan.swords.core.pinyin

import com.brarevan.swords.core.pinyin.AdaptiveLexiconStore.SelectionKind
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AdaptiveLexiconStoreTest {
    private lateinit var path: String
    private lateinit var store: AdaptiveLexiconStore

    @Before
    fun openStore() {
        path = File(RuntimeEnvironment.getApplication().filesDir, "adaptive_lexicon.db").absolutePath
        // open() runs the whole setup (pragmas, schema), so a null here means nothing is learned.
        store = assertNotNullStore(AdaptiveLexiconStore.open(path))
    }

    @After
    fun closeStore() = store.close()

    private fun assertNotNullStore(opened: AdaptiveLexiconStore?): AdaptiveLexiconStore {
        assertNotNull("store must open on real SQLite", opened)
        return opened!!
    }

    /**
     * Returns null when the text has no row under that key, so callers use ?: 0.0 where a row may
     * be missing and !! where one must exist.
     */
    private fun scoreOf(input: String, text: String): Double? =
        store.preferences(input).firstOrNull { it.text == text }?.score

    @Test
    fun recordedSelectionIsFoundUnderTypedKeyReadingInitialsAndKeypadForms() {
        assertTrue(store.recordSelection("你好", "ni'hao", "nh", "nihao", skippedTexts = emptyList()))

        // 64426 and 64 are nihao and nh on a phone keypad (n and o on 6, i and h on 4, a on 2), so
        // one selection is reachable from four kinds of input.
        for (key in listOf("nihao", "nh", "64426", "64")) {
            assertTrue("score under $key", (scoreOf(key, "你好") ?: 0.0) > 0.0)
        }
        // A prefix of the reading completes to the learned word.
        assertEquals("你好", store.preferencesCompleting("niha").first().text)
        // Learning survives closing and reopening the file.
        store.close()
        store = assertNotNullStore(AdaptiveLexiconStore.open(path))
        assertTrue((scoreOf("nihao", "你好") ?: 0.0) > 0.0)
    }

    @Test
    fun skippedAndRejectedTextsLoseScore() {
        store.recordSelection("是", "shi", "s", "shi", skippedTexts = emptyList())
        store.recordSelection("事", "shi", "s", "shi", skippedTexts = emptyList())
        // The baseline is taken after one selection each, so any later drop for 是 comes only from
        // the skip recorded next.
        val before = scoreOf("shi", "是")!!
        // Choosing 事 while 是 was shown ahead of it marks 是 as skipped.
        store.recordSelection("事", "shi", "s", "shi", skippedTexts = listOf("是"))
        assertTrue(scoreOf("shi", "是")!! < before)

        assertTrue(store.recordRejection("诗", "shi", "s", "shi"))
        assertTrue(scoreOf("shi", "诗")!! <= 0.0)
        // 事 ends with two selections, 是 with one and a skip, and 诗 with only a rejection, which
        // yields this order.
        assertEquals(listOf("事", "是", "诗"), store.preferences("shi").map { it.text })
    }

    @Test
    fun provisionalSelectionIsConfirmedDiscardedOrRejected() {
        assertTrue(store.recordProvisionalSelection("e1", "中国", "zhongguo", "zg", "zhongguo", SelectionKind.Segmented))
        // The same event is journaled once only.
        assertFalse(store.recordProvisionalSelection("e1", "中国", "zhongguo", "zg", "zhongguo", SelectionKind.Segmented))
        val confirmed = store.preferences("zhongguo").single()
        assertEquals(1, confirmed.segmentedSelectionCount)
        assertTrue(store.confirmProvisionalSelection("e1"))
        // Once confirmed, the journal entry is consumed, so discarding fails and the counts
        // written by e1 remain.
        assertFalse("nothing left to undo", store.discardProvisionalSelection("e1"))
        assertEquals(confirmed.selectionCount, store.preferences("zhongguo").single().selectionCount)

        // Discarding undoes the write: the row it created is gone again.
        store.recordProvisionalSelection("e2", "钟国", "zhongguo", "zg", "zhongguo", SelectionKind.Explicit)
        assertTrue(store.discardProvisionalSelection("e2"))
        assertEquals(listOf("中国"), store.preferences("zhongguo").map { it.text })

        // Rejecting undoes it and records the typed form as wrong.
        store.recordProvisionalSelection("e3", "种过", "zhongguo", "zg", "zhongguo", SelectionKind.Explicit)
        assertTrue(store.rejectProvisionalSelection("e3"))
        val rejected = store.preferences("zhongguo").single { it.text == "种过" }
        // The rejected row stays with zero selections and a non-positive score, and its journal
        // entry is consumed, so confirming it afterwards fails.
        assertEquals(0, rejected.selectionCount)
        assertTrue(rejected.score <= 0.0)
        assertFalse(store.confirmProvisionalSelection("e3"))
    }

    @Test
    fun removeAllForgetsEverythingAndKeepsLearning() {
        store.recordSelection("你好", "nihao", "nh", "nihao", skippedTexts = emptyList())
        store.recordProvisionalSelection("e1", "中国", "zhongguo", "zg", "zhongguo", SelectionKind.Explicit)
        store.recordNextWordSelection(listOf("你好"), "世界", skippedTexts = emptyList())

        // removeAll clears selections, next-word data and the provisional journal together; the
        // store stays open and usable, as the fresh selection count of 1 shows.
        assertTrue(store.removeAll())
        assertTrue(store.preferences("nihao").isEmpty())
        assertTrue(store.preferences("zhongguo").isEmpty())
        assertTrue(store.nextWordPreferences(listOf("你好")).isEmpty())
        assertFalse("journal cleared too", store.confirmProvisionalSelection("e1"))

        assertTrue(store.recordSelection("你好", "nihao", "nh", "nihao", skippedTexts = emptyList()))
        assertEquals(1, store.preferences("nihao").single().selectionCount)
    }
}
