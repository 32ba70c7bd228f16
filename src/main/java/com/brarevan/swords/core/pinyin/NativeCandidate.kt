package com.brarevan.swords.core.pinyin

/** Candidate object returned by the native pinyin engine. */
internal class NativeCandidate(
    val text: String,
    val languageCost: Double,
    val lemmaCount: Int,
    val spellingIds: IntArray,
)
