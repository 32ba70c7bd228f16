/*
 * What one reported deletion means: nothing to do, tracking dropped, or the whole selection
 * deleted and rejected.
 */
package com.brarevan.swords.core.pinyin

sealed class CandidateLearningDeletionOutcome {
    object None : CandidateLearningDeletionOutcome()
    object Discarded : CandidateLearningDeletionOutcome()
    data class Rejected(val selection: PendingPinyinSelection) : CandidateLearningDeletionOutcome()
}
