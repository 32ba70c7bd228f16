/*
 * Bundles a page of candidates with engine totals, a next offset and a more-available flag.
 */
package com.brarevan.swords.core.pinyin

class PinyinCandidatePage(
    val candidates: List<PinyinCandidate>,
    val totalEngineCandidateCount: Int,
    val nextEngineOffset: Int,
    val hasMore: Boolean,
)
