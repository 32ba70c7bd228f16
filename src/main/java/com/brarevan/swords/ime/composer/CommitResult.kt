package com.brarevan.swords.ime.composer

/**
 * Result returned by the [Composer] for a commit. `usedCandidate` tells the
 * caller whether the committed text came from a candidate.
 */
data class CommitResult(
    val text: String,
    val removeCount: Int,
    val remainingPinyin: String,
    val usedCandidate: Boolean,
) {
    companion object {
        /**
         * Returned when there is nothing to commit: empty text and nothing to remove.
         */
        val NONE: CommitResult = CommitResult("", 0, "", false)
    }
}
