/*
 * Chains consecutively committed pinyin selections into one larger selection for learning. append
 * extends the held state when the text before the new composition ends with the previously held
 * text; otherwise it restarts from the new selection. It returns the combined selection only when
 * it extends. replace and reset overwrite or clear that same single state. A chain stops growing
 * after 4 compositions, or once combining would exceed 8 characters or 40 typed letters.
 */
package com.brarevan.swords.core.pinyin

internal class ContinuousCandidateLearningAccumulator {
    /**
     * Holds the last selection or running chain with its composition count; null means there is
     * nothing to extend.
     */
    private var state: State? = null
    private val maximumCharacterCount: Int = 8
    private val maximumPinyinLength: Int = 40
    private val maximumCompositionCount: Int = 4

    fun append(
        selection: PendingPinyinSelection,
        contextBeforeComposition: String?,
    ): PendingPinyinSelection? {
        // An ineligible selection breaks any chain.
        if (!isEligible(selection)) {
            reset()
            return null
        }
        val current = state
        // Extension requires the held text to sit directly before the new composition; a null
        // context never extends.
        if (current != null &&
            current.compositionCount < maximumCompositionCount &&
            contextBeforeComposition?.endsWith(current.selection.text) == true
        ) {
            val combined = combinedSelection(current.selection, selection)
            // If the combination is too long, the chain restarts from the new selection alone; for
            // example, 6 characters plus 3 exceeds the limit of 8.
            if (!isEligible(combined)) {
                state = State(selection, compositionCount = 1)
                return null
            }
            // Once the count reaches 4, the next append starts a new chain instead.
            state = State(combined, compositionCount = current.compositionCount + 1)
            return combined
        }
        state = State(selection, compositionCount = 1)
        return null
    }

    fun replace(selection: PendingPinyinSelection) {
        if (!isEligible(selection)) {
            reset()
            return
        }
        // Replacement always starts a fresh chain of one.
        state = State(selection, compositionCount = 1)
    }

    fun reset() {
        state = null
    }

    private fun isEligible(selection: PendingPinyinSelection): Boolean =
        selection.text.isNotEmpty() &&
            selection.text.length <= maximumCharacterCount &&
            selection.typedInput.isNotEmpty() &&
            selection.typedInput.length <= maximumPinyinLength

    /**
     * Text, keys, initials, typed input and consumed lengths are each concatenated in order, first
     * then second.
     */
    private fun combinedSelection(
        first: PendingPinyinSelection,
        second: PendingPinyinSelection,
    ): PendingPinyinSelection = PendingPinyinSelection(
        text = first.text + second.text,
        pinyinKey = resolvedPinyinKey(first) + resolvedPinyinKey(second),
        initials = resolvedInitials(first) + resolvedInitials(second),
        typedInput = first.typedInput + second.typedInput,
        consumedPinyinLength = first.consumedPinyinLength + second.consumedPinyinLength,
        emptyList(),
        canonicalPinyinKey = resolvedCanonicalPinyinKey(first) + resolvedCanonicalPinyinKey(second),
    )

    private fun resolvedPinyinKey(selection: PendingPinyinSelection): String =
        selection.pinyinKey.ifEmpty { selection.typedInput }

    /**
     * An empty canonical key falls back to the pinyin key, which in turn falls back to the typed
     * input.
     */
    private fun resolvedCanonicalPinyinKey(selection: PendingPinyinSelection): String =
        selection.canonicalPinyinKey.ifEmpty { resolvedPinyinKey(selection) }

    /**
     * Falls back to the first typed letter, so typed ni gives n, or to empty when nothing was
     * typed.
     */
    private fun resolvedInitials(selection: PendingPinyinSelection): String =
        selection.initials.ifEmpty { selection.typedInput.firstOrNull()?.toString().orEmpty() }

    private class State(
        val selection: PendingPinyinSelection,
        val compositionCount: Int,
    )
}
