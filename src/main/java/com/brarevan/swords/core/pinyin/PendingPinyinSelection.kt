package com.brarevan.swords.core.pinyin

/**
 * Editable state of a pending pinyin candidate selection.
 */
data class PendingPinyinSelection(
    val text: String,
    val pinyinKey: String,
    val initials: String,
    val typedInput: String,
    val consumedPinyinLength: Int,
    val skippedTexts: List<String>,
    val canonicalPinyinKey: String = pinyinKey,
    val engineCandidateIndex: Int? = null,
    val decoderLookupInput: String? = null,
    val usesT9Decoder: Boolean = false,
)
