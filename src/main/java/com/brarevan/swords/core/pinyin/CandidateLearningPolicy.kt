/*
 * Tracks the latest candidate selection to decide whether it is learned or rejected. begin
 * replaces any pending selection and returns the old one only if none of its characters were
 * deleted. confirm does the same without starting a new one. registerDeletion is called for each
 * deleted character with the text before the cursor and counts deletions that remove the selection
 * from its end. Deleting all of it yields Rejected, and any mismatch drops tracking.
 */
package com.brarevan.swords.core.pinyin

class CandidateLearningPolicy {
    private class State(
        val selection: PendingPinyinSelection,
        val deletedCharacterCount: Int
    )

    private var state: State? = null
    val hasPendingSelection: Boolean
        get() = state != null

    fun begin(selection: PendingPinyinSelection): PendingPinyinSelection? {
        val confirmed = confirm()
        state = State(selection, 0)
        return confirmed
    }

    fun confirm(): PendingPinyinSelection? {
        val current = state
        state = null
        // A selection with any deletion is neither confirmed nor rejected, only dropped.
        return current?.takeIf { it.deletedCharacterCount == 0 }?.selection
    }

    fun cancel() {
        state = null
    }

    fun registerDeletion(contextBeforeInput: String?): CandidateLearningDeletionOutcome {
        val current = state ?: return CandidateLearningDeletionOutcome.None
        val selectedCharacters = current.selection.text.toList()
        if (selectedCharacters.isEmpty() || current.deletedCharacterCount >= selectedCharacters.size) {
            state = null
            return CandidateLearningDeletionOutcome.Discarded
        }
        val context = contextBeforeInput ?: run {
            state = null
            return CandidateLearningDeletionOutcome.Discarded
        }
        // Example: for text "abc" the calls expect tails "abc", "ab", then "a". The third brings
        // the count to 3, which equals the size and yields Rejected.
        val remaining = selectedCharacters.size - current.deletedCharacterCount
        val expectedTail = selectedCharacters.take(remaining).joinToString(separator = "")
        if (!context.endsWith(expectedTail)) {
            state = null
            return CandidateLearningDeletionOutcome.Discarded
        }
        val nextDeletedCount = current.deletedCharacterCount + 1
        if (nextDeletedCount == selectedCharacters.size) {
            state = null
            return CandidateLearningDeletionOutcome.Rejected(current.selection)
        }
        state = State(current.selection, nextDeletedCount)
        return CandidateLearningDeletionOutcome.None
    }
}
