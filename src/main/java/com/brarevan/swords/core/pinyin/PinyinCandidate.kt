package com.brarevan.swords.core.pinyin

/**
 * One pinyin lookup candidate.
 *
 * @property text displayable word string.
 * @property consumedPinyinLength number of leading pinyin characters this
 * candidate represents.
 * @property engineCandidateIndex index of this candidate inside the engine's
 * candidate list, or [NO_ENGINE_INDEX] when it did not come from the engine.
 */
class PinyinCandidate(
    val text: String,
    val consumedPinyinLength: Int,
    val engineCandidateIndex: Int,
    val pinyinKey: String,
    val initials: String,
    val consumedSyllableCount: Int,
    val abbreviatedSyllableCount: Int,
    val languageCost: Double,
    val lemmaCount: Int,
) {
    /**
     * Normalized pinyin key; starts out as [pinyinKey].
     */
    var canonicalPinyinKey: String = pinyinKey
        /**
         * Only this module can reassign the key. Until then it holds the pinyinKey given at
         * construction.
         */
        internal set

    /**
     * Pinyin key with syllable boundaries; starts out as [pinyinKey].
     */
    var segmentedPinyinKey: String = pinyinKey
        /**
         * Reassigning this leaves pinyinKey and canonicalPinyinKey unchanged.
         */
        internal set

    /** True for a single lemma with a non-negative language cost. */
    fun isWholeLemma(): Boolean = languageCost >= 0.0 && lemmaCount == 1
}

/** Marks a candidate that did not come from the native engine. */
internal const val NO_ENGINE_INDEX = -1
