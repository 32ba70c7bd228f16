/*
 * Keeps two separate composing buffers, QWERTY pinyin letters and T9 digits, and recomputes
 * candidates after every edit through the decoder and the candidate pipeline. Commits and
 * candidate taps return a CommitResult that tells the caller what text to insert, how many preedit
 * characters to remove and what stays composing. Both modes write the same candidates list, so it
 * holds whichever mode last updated it. Clearing a buffer also resets the decoder, so each new
 * input starts fresh. Callers read the public properties after each call, because every mutator
 * updates them before it returns.
 */
package com.brarevan.swords.ime.composer

import com.brarevan.swords.core.pinyin.PinyinCandidate
import com.brarevan.swords.core.pinyin.PinyinCandidatePipeline
import com.brarevan.swords.core.pinyin.PinyinCandidateRanker
import com.brarevan.swords.core.pinyin.PinyinCandidateSource
import com.brarevan.swords.core.pinyin.PinyinDecoder

/**
 * Owns the two parallel composing buffers (full-QWERTY pinyin and T9 digits)
 * and the generated candidate lists.
 */
class Composer(
    private val decoder: PinyinDecoder,
    private val pipeline: PinyinCandidatePipeline,
) {
    /** Raw letters typed on the full QWERTY keyboard. */
    var pinyinBuffer: String = ""
        private set

    /** Raw digit queue from the T9 view. */
    var t9RawDigits: String = ""
        private set

    /**
     * The pinyin reading of the best match for [t9RawDigits], falling back to
     * the raw digits. Updated on every digit change.
     */
    var t9DisplayedPreedit: String = ""
        private set

    /** Distinct leading pinyin syllables of the current T9 candidates. */
    var t9PinyinSyllables: List<String> = emptyList()
        private set

    /**
     * Index into [t9PinyinSyllables]. `null` means "follow the decoder's top
     * reading". A non-`null` index lets the user pin a specific reading.
     */
    var selectedT9PinyinSyllableIndex: Int? = null
        private set

    /** Current candidate list for either pinyin or T9 input. */
    var candidates: List<PinyinCandidate> = emptyList()
        private set

    /** Next-word predictions derived from the committed history text. */
    var nextWordSuggestions: List<String> = emptyList()
        private set

    private val pinyinLimit = 48
    /**
     * Caps both T9 decoder queries and the ranked T9 list.
     */
    private val t9Limit = 64
    /**
     * Passed to the decoder as the leading single-character limit, and to ranking as its limit
     * when learned candidates are included.
     */
    private val singleCharacterFallback = PinyinCandidateRanker.DEFAULT_SINGLE_CHARACTER_FALLBACK_LIMIT

    /**
     * The two buffers are independent, so this is true while either one holds input.
     */
    val isComposing: Boolean
        get() = pinyinBuffer.isNotEmpty() || t9Active

    val t9Active: Boolean
        get() = t9RawDigits.isNotEmpty()

    // ---- QWERTY pinyin --------------------------------------------------

    fun appendPinyin(letter: Char) {
        pinyinBuffer += letter
        updatePinyinCandidates()
    }

    fun backspacePinyin(): Boolean {
        if (pinyinBuffer.isEmpty()) return false
        pinyinBuffer = pinyinBuffer.dropLast(1)
        updatePinyinCandidates()
        return true
    }

    /**
     * Re-runs the candidate pipeline against the current `pinyinBuffer` and
     * refreshes `candidates`. Empty input clears the candidate list and resets
     * the decoder.
     */
    fun updatePinyinCandidates() {
        if (pinyinBuffer.isEmpty()) {
            candidates = emptyList()
            decoder.reset()
            return
        }
        // No touch observations are supplied from this path.
        candidates = pipeline.updateCandidates(pinyinBuffer, touchObservations = emptyList())
    }

    fun commitTopPinyin(): CommitResult {
        if (pinyinBuffer.isEmpty()) return CommitResult.NONE
        // With no candidates, the raw buffer is committed as text and usedCandidate is false.
        val result = commitPinyin(candidates.firstOrNull(), useRawFallback = true)
        clearPinyin()
        return result
    }

    /**
     * Commits the raw pinyin buffer as typed, without using a candidate.
     */
    fun commitRawPinyin(): CommitResult {
        if (pinyinBuffer.isEmpty()) return CommitResult.NONE
        val result = CommitResult(
            text = pinyinBuffer,
            removeCount = pinyinBuffer.length,
            remainingPinyin = "",
            usedCandidate = false,
        )
        clearPinyin()
        return result
    }

    /**
     * Tap on candidate [index]: commit it and consume the pinyin chars the
     * candidate actually matched, leaving any unmatched tail in the buffer.
     */
    fun selectPinyinCandidate(index: Int): CommitResult {
        // Example: buffer "nihao" and a candidate that consumed 2 letters leave "hao". removeCount
        // is the full buffer length 5 because the whole preedit is replaced, and the caller
        // re-shows remainingPinyin. minOf keeps drop within the buffer.
        if (pinyinBuffer.isEmpty() || index !in candidates.indices) return CommitResult.NONE
        val candidate = candidates[index]
        val consumed = minOf(candidate.consumedPinyinLength, pinyinBuffer.length)
        val remaining = pinyinBuffer.drop(consumed)
        val result = CommitResult(
            text = candidate.text,
            removeCount = pinyinBuffer.length,
            remainingPinyin = remaining,
            usedCandidate = true,
        )
        pinyinBuffer = remaining
        updatePinyinCandidates()
        return result
    }

    private fun commitPinyin(candidate: PinyinCandidate?, useRawFallback: Boolean): CommitResult {
        // With no candidate and no raw fallback, the text is empty.
        val text = candidate?.text ?: if (useRawFallback) pinyinBuffer else ""
        return CommitResult(
            text = text,
            removeCount = pinyinBuffer.length,
            remainingPinyin = "",
            usedCandidate = candidate != null,
        )
    }

    fun clearPinyin() {
        pinyinBuffer = ""
        candidates = emptyList()
        decoder.reset()
    }

    // ---- T9 -------------------------------------------------------------

    fun appendT9Digit(digit: Char): Boolean {
        // Only digits 1 to 9 are accepted, and the buffer is capped at maximumT9Length.
        if (t9RawDigits.length >= maximumT9Length || digit !in '1'..'9') return false
        // '1' is accepted only right after a digit from 2 to 9. On an empty buffer lastOrNull is
        // null, so a leading '1' is rejected, and so is "41" followed by another '1'.
        if (digit == '1' && t9RawDigits.lastOrNull() !in '2'..'9') return false
        // The syllable list is rebuilt for the new digits, so an old pin would point at the wrong
        // reading.
        selectedT9PinyinSyllableIndex = null
        t9RawDigits += digit
        updateT9Candidates()
        return true
    }

    fun backspaceT9(): Boolean {
        if (t9RawDigits.isEmpty()) return false
        selectedT9PinyinSyllableIndex = null
        t9RawDigits = t9RawDigits.dropLast(1)
        updateT9Candidates()
        return true
    }

    fun updateT9Candidates() {
        if (t9RawDigits.isEmpty()) {
            candidates = emptyList()
            t9DisplayedPreedit = ""
            t9PinyinSyllables = emptyList()
            selectedT9PinyinSyllableIndex = null
            decoder.reset()
            return
        }
        val allDecoded = decoder.candidatesForT9(
            keys = t9RawDigits,
            limit = t9Limit,
            leadingSingleCharacterLimit = singleCharacterFallback,
        )
        // A stale index gives null through getOrNull and is treated the same as no pin.
        val selectedPinyin = selectedT9PinyinSyllableIndex
            ?.let(t9PinyinSyllables::getOrNull)

        if (selectedPinyin == null) {
            // The syllable list is rebuilt only when nothing is pinned, so a pinned index keeps
            // referring to the list from the last unpinned run.
            t9PinyinSyllables = allDecoded
                .mapNotNull(::firstT9PinyinSyllable)
                .distinct()
            candidates = rankT9Candidates(allDecoded, includeLearnedCandidates = true)
        } else {
            val decoded = decoder.candidatesForT9WithLeadingPinyin(
                keys = t9RawDigits,
                leadingPinyin = selectedPinyin,
                limit = t9Limit,
            )
            // Both decoder results are merged and then de-duplicated on length, text and key.
            // allDecoded comes first, so its order wins, and only candidates whose first syllable
            // matches the pin survive.
            val pinyinMatched = (allDecoded + decoded)
                .distinctBy { "${it.consumedPinyinLength}:${it.text}:${it.pinyinKey}" }
            candidates = rankT9Candidates(
                decoded = pinyinMatched.filter { firstT9PinyinSyllable(it) == selectedPinyin },
                includeLearnedCandidates = false,
            )
        }

        // Prefers the first candidate that covers every digit, then the top candidate, and uses
        // its pinyin key if it is non-empty. Example: for "64426", a candidate consuming 5 with
        // key "nihao" shows "nihao"; with no candidates the raw digits are shown.
        t9DisplayedPreedit = (
            candidates.firstOrNull { it.consumedPinyinLength >= t9RawDigits.length }
                ?: candidates.firstOrNull()
            )?.pinyinKey?.takeIf { it.isNotEmpty() } ?: t9RawDigits
    }

    fun selectT9PinyinSyllable(index: Int): Boolean {
        if (!t9Active || index !in t9PinyinSyllables.indices) return false
        // Selecting the index already pinned returns false and skips the recompute.
        if (selectedT9PinyinSyllableIndex == index) return false
        selectedT9PinyinSyllableIndex = index
        updateT9Candidates()
        return true
    }

    fun selectNextT9PinyinSyllable(): Boolean {
        if (!t9Active || t9PinyinSyllables.isEmpty()) return false
        // Starts at 0 when nothing is pinned and wraps around: with 3 syllables, index 2 moves to
        // 0.
        val next = selectedT9PinyinSyllableIndex?.let { (it + 1) % t9PinyinSyllables.size } ?: 0
        return selectT9PinyinSyllable(next)
    }

    fun commitTopT9(): CommitResult {
        if (t9RawDigits.isEmpty()) return CommitResult.NONE
        val text = candidates.firstOrNull()?.text ?: t9RawDigits
        // The editor shows the displayed preedit, not the digits, so that length is what must be
        // removed.
        val removeCount = t9DisplayedPreedit.length
        val result = CommitResult(
            text = text,
            removeCount = removeCount,
            remainingPinyin = "",
            usedCandidate = candidates.isNotEmpty(),
        )
        clearT9()
        return result
    }

    fun selectT9Candidate(index: Int): CommitResult {
        if (t9RawDigits.isEmpty() || index !in candidates.indices) return CommitResult.NONE
        val candidate = candidates[index]
        // Captured before the recompute below, because updateT9Candidates replaces
        // t9DisplayedPreedit.
        val removeCount = t9DisplayedPreedit.length
        val consumed = minOf(candidate.consumedPinyinLength, t9RawDigits.length)
        val remaining = t9RawDigits.drop(consumed)
        // The pin is dropped because the remaining digits produce a new syllable list.
        selectedT9PinyinSyllableIndex = null
        t9RawDigits = remaining
        updateT9Candidates()
        // remainingPinyin is the preedit recomputed for the leftover digits, and it is empty when
        // the candidate consumed them all.
        return CommitResult(
            text = candidate.text,
            removeCount = removeCount,
            remainingPinyin = t9DisplayedPreedit,
            usedCandidate = true,
        )
    }

    fun clearT9() {
        t9RawDigits = ""
        t9DisplayedPreedit = ""
        t9PinyinSyllables = emptyList()
        selectedT9PinyinSyllableIndex = null
        candidates = emptyList()
        decoder.reset()
    }

    /**
     * Unlike clearPinyin and clearT9, this also drops the next-word suggestions.
     */
    fun resetAll() {
        pinyinBuffer = ""
        t9RawDigits = ""
        t9DisplayedPreedit = ""
        t9PinyinSyllables = emptyList()
        selectedT9PinyinSyllableIndex = null
        candidates = emptyList()
        nextWordSuggestions = emptyList()
        decoder.reset()
    }

    // ---- Prediction -----------------------------------------------------

    fun updateNextWordSuggestions(historyText: String) {
        // Requests at most 12 predictions for the given history.
        nextWordSuggestions = decoder.predictionsForHistory(
            history = historyText,
            limit = 12,
        )
    }

    // ---- Helpers --------------------------------------------------------

    private fun rankT9Candidates(
        decoded: List<PinyinCandidate>,
        includeLearnedCandidates: Boolean,
    ): List<PinyinCandidate> {
        // Each decoded candidate keeps its decoder rank as the ranking input.
        val sources = decoded.mapIndexed { index, candidate ->
            PinyinCandidateSource(
                candidate,
                0.0,
                0.0,
                false,
                0,
                index,
                false,
                0,
            )
        }
        // When learned candidates are included, the fifth argument is singleCharacterFallback;
        // otherwise it is the number of decoded candidates.
        return pipeline.rankedCandidates(
            sources,
            t9RawDigits,
            t9Limit,
            0,
            if (includeLearnedCandidates) singleCharacterFallback else decoded.size,
            includeLearnedCandidates,
            true,
        )
    }

    /**
     * First non-empty syllable of the candidate's segmented pinyin key, or
     * `null` when there is none or a multi-syllable candidate is not
     * segmented.
     */
    private fun firstT9PinyinSyllable(candidate: PinyinCandidate): String? {
        // Splits on apostrophes and drops empty parts, so "ni'hao" gives ["ni", "hao"] and the
        // first syllable is "ni".
        val syllables = candidate.segmentedPinyinKey.split('\'').filter { it.isNotEmpty() }
        if (syllables.isEmpty()) return null
        // A candidate spanning several syllables whose key is not segmented, such as "nihao",
        // yields null so it is not grouped under a wrong syllable.
        if (candidate.consumedSyllableCount > 1 && syllables.size <= 1) return null
        return syllables.first()
    }

    private companion object {
        /**
         * Upper bound on t9RawDigits length, checked in appendT9Digit.
         */
        const val maximumT9Length = 40
    }
}
