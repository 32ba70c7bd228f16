/*
 * Runs the pinyin decoder against the system dictionary shipped in assets and a user dictionary in
 * a temporary folder. Before every test the asset is copied to a real file because create takes
 * file paths. reopen closes and recreates the decoder on the same files, so tests can check what
 * was flushed to the user dictionary. Covers full pinyin, initials, nine-key input, learning by
 * choosing candidates, and history predictions.
 */
package com.brarevan.swords.core.pinyin

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PinyinDecoderTest {
    @get:Rule
    val folder = TemporaryFolder()

    private lateinit var systemDictionary: File
    private lateinit var userDictionary: File
    private lateinit var decoder: PinyinDecoder

    @Before
    fun open() {
        // The system dictionary the build puts into the app's assets.
        systemDictionary = folder.newFile("dict_pinyin.dat")
        RuntimeEnvironment.getApplication().assets.open("pinyin/dict_pinyin.dat").use { input ->
            systemDictionary.outputStream().use { input.copyTo(it) }
        }
        userDictionary = File(folder.root, "user_dict.dat")
        // create returns null when the decoder cannot open, and !! turns that into an immediate
        // setup failure.
        decoder = PinyinDecoder.create(systemDictionary.path, userDictionary.path)!!
    }

    private fun reopen() {
        decoder.close()
        decoder = PinyinDecoder.create(systemDictionary.path, userDictionary.path)!!
    }

    @After
    fun close() {
        decoder.close()
    }

    @Test
    fun fullPinyinGivesTheWordFirstWithItsSyllables() {
        val first = decoder.candidatesForPinyin("nihao", limit = 8).first()
        assertEquals("你好", first.text)
        assertEquals(5, first.consumedPinyinLength)
        assertEquals(2, first.consumedSyllableCount)
        assertEquals("nihao", first.canonicalPinyinKey)
        // Setup only names the user dictionary path, so its presence after a query shows the
        // decoder created the file.
        assertTrue(userDictionary.exists())
    }

    @Test
    fun pipelineWithTheShippedCoherenceIndexRanksTheWordFirst() {
        val index = RuntimeEnvironment.getApplication().assets
            .open("pinyin/pinyin_composition_coherence.bin").use { it.readBytes() }
            .let { PinyinCompositionCoherenceIndex.load(it) }!!
        // With no learning store, ranking rests on the decoder and the coherence index read from
        // assets; both full pinyin and initials must still put 你好 first.
        val pipeline = PinyinCandidatePipeline(decoder, store = null, coherenceIndex = index)
        assertEquals("你好", pipeline.updateCandidates("nihao", emptyList()).first().text)
        assertEquals("你好", pipeline.updateCandidates("nh", emptyList()).first().text)
    }

    @Test
    fun aDecoderClosedTwiceLeavesAnotherDecoderOpen() {
        // A second decoder on the same files, closed twice, must leave the first decoder working.
        val other = PinyinDecoder.create(systemDictionary.path, userDictionary.path)!!
        other.close()
        other.close()
        assertEquals("你好", decoder.candidatesForPinyin("nihao", limit = 8).first().text)
    }

    @Test
    fun initialsFindTheWord() {
        val candidates = decoder.candidatesForPinyin("nh", limit = 16)
        val word = candidates.first { it.text == "你好" }
        assertEquals(2, word.abbreviatedSyllableCount)
        assertEquals("nihao", word.canonicalPinyinKey)
    }

    @Test
    fun nineKeysGiveTheWord() {
        // 64426 spells nihao on a phone keypad; pinyinKey is the spelling the keys were read as.
        val first = decoder.candidatesForT9("64426", limit = 8).first()
        assertEquals("你好", first.text)
        assertEquals(5, first.consumedPinyinLength)
        assertEquals("nihao", first.pinyinKey)
    }

    @Test
    fun choosingAndFlushingTeachesTheUserDictionary() {
        // A later reading of "ni" chosen, then the rest as the engine reads it: the whole becomes
        // a word of the user dictionary.
        val candidates = decoder.candidatesForPinyin("nihao", limit = 32)
        assertTrue(candidates.none { it.text == "泥好" })
        decoder.chooseCandidate(candidates.first { it.text == "泥" })
        decoder.chooseCandidate(candidates.first())
        decoder.flushUserDictionary()
        reopen()
        val learned = decoder.candidatesForPinyin("nihao", limit = 32).first { it.text == "泥好" }
        // After flushing and reopening, 泥好 comes back as one lemma covering all five letters.
        assertEquals(5, learned.consumedPinyinLength)
        assertEquals(1, learned.lemmaCount)
    }

    @Test
    fun nineKeyChoiceOfAnotherReadingTeachesTheUserDictionary() {
        // Candidate 1 of the keys is their next whole reading, here two lemmas.
        val alternate = decoder.candidatesForT9("64426", limit = 8).first { it.engineCandidateIndex == 1 }
        assertEquals(2, alternate.lemmaCount)
        decoder.chooseCandidate(alternate)
        decoder.flushUserDictionary()
        reopen()
        val learned = decoder.candidatesForPinyin("nihao", limit = 32).first { it.text == alternate.text }
        // Learning stores the two-lemma reading as one user-dictionary word, so it now returns as
        // a single lemma under full pinyin as well.
        assertEquals(1, learned.lemmaCount)
    }

    @Test
    fun predictionsFollowTheHistory() {
        assertEquals("国", decoder.predictionsForHistory("中", limit = 5).first())
        assertEquals("人", decoder.predictionsForHistory("中国", limit = 5).first())
    }
}
