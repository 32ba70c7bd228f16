package com.brarevan.swords.core.pinyin

/** Candidate object returned by the native pinyin engine. */
internal class NativeCandidate(
    val text: String,
    val languageCost: Float,
    val lemmaCount: Int,
    val spellingIds: IntArray,
)
