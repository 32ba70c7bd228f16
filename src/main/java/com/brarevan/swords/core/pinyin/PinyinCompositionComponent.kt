package com.brarevan.swords.core.pinyin

/**
 * A whole lemma decoded for one part of the typed pinyin input.
 */
data class PinyinCompositionComponent(
    val text: String,
    val canonicalPinyinKey: String,
    val initials: String,
    val consumedInputLength: Int,
    val consumedSyllableCount: Int,
    val abbreviatedSyllableCount: Int,
    val languageCost: Double,
    val decoderRank: Int,
    val isWholeLemma: Boolean,
)
