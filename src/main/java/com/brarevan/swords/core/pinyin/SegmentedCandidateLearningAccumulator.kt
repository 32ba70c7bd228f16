/*
 * Joins pinyin selections committed segment by segment into one combined selection for learning.
 * The caller passes each segment with a flag saying whether input still remains, and segments are
 * held across calls until the flag is false. The merged selection is then returned and the held
 * state is cleared. A lone segment with nothing remaining yields null, and reset drops any partial
 * merge.
 */
package com.brarevan.swords.core.pinyin

class SegmentedCandidateLearningAccumulator {
    private var accumulatedSelection: PendingPinyinSelection? = null

    fun append(segment: PendingPinyinSelection, hasRemainingInput: Boolean): PendingPinyinSelection? {
        val accumulated = accumulatedSelection
        if (accumulated == null) {
            if (hasRemainingInput) {
                accumulatedSelection = segment
            }
            return null
        }
        // Fields join in segment order. Empty keys fall back to the typed input, and empty
        // initials fall back to its first character, so segments typed "ni" and "hao" with empty
        // keys merge to key "nihao" and initials "nh". Skipped texts are dropped.
        val result = PendingPinyinSelection(
            text = accumulated.text + segment.text,
            pinyinKey = resolvedPinyinKey(accumulated) + resolvedPinyinKey(segment),
            initials = resolvedInitials(accumulated) + resolvedInitials(segment),
            typedInput = accumulated.typedInput + segment.typedInput,
            consumedPinyinLength = accumulated.consumedPinyinLength + segment.consumedPinyinLength,
            skippedTexts = emptyList(),
            canonicalPinyinKey = resolvedCanonicalPinyinKey(accumulated) + resolvedCanonicalPinyinKey(segment),
        )
        if (hasRemainingInput) {
            accumulatedSelection = result
            return null
        }
        // Clearing before returning makes the next segment start a fresh merge.
        accumulatedSelection = null
        return result
    }

    fun reset() {
        accumulatedSelection = null
    }

    private fun resolvedPinyinKey(selection: PendingPinyinSelection): String =
        selection.pinyinKey.ifEmpty { selection.typedInput }

    private fun resolvedCanonicalPinyinKey(selection: PendingPinyinSelection): String =
        selection.canonicalPinyinKey.ifEmpty { resolvedPinyinKey(selection) }

    private fun resolvedInitials(selection: PendingPinyinSelection): String =
        selection.initials.ifEmpty { selection.typedInput.firstOrNull()?.toString().orEmpty() }
}
