package com.brarevan.swords.core.pinyin

import java.util.Locale

/**
 * Each char maps to exactly one byte, so the result length equals the string length. Any char
 * above 0x7f yields null rather than a partial array.
 */
private const val MAX_PINYIN_SIZE_HINT = 6 // Expected characters per syllable for the canonical pinyin buffer
private const val MAX_SEARCH_STEPS = 40
internal fun String.asciiBytesOrNull(): ByteArray? {
    val bytes = ByteArray(length)
    for (index in indices) {
        val character = this[index]
        if (character.code > 0x7f) {
            return null
        }
        bytes[index] = character.code.toByte()
    }
    return bytes
}

private fun t9KeyForLetter(letter: Char): Char? {
    val normalized = if (letter in 'A'..'Z') {
        (letter.code + ('a' - 'A')).toChar()
    } else {
        letter
    }
    return when (normalized) {
        in 'a'..'c' -> '2'
        in 'd'..'f' -> '3'
        in 'g'..'i' -> '4'
        in 'j'..'l' -> '5'
        in 'm'..'o' -> '6'
        in 'p'..'s' -> '7'
        in 't'..'v' -> '8'
        in 'w'..'z' -> '9'
        else -> null
    }
}

internal fun t9KeysForSpelling(spelling: String): String {
    val keys = StringBuilder(spelling.length)
    for (letter in spelling) {
        // A single letter outside a–z or A–Z empties the whole result, so callers treat "" as an
        // unmappable spelling.
        keys.append(t9KeyForLetter(letter) ?: return "")
    }
    return keys.toString()
}

internal fun resolveCanonicalPinyin(
    spellingIds: IntArray,
    spellingIdCount: Int,
): String? {
    if (spellingIds.isEmpty() || spellingIdCount == 0) {
        return null
    }

    // Any missing or empty syllable spelling aborts the whole lookup with null.
    return buildString(spellingIdCount * MAX_PINYIN_SIZE_HINT) {
        for (index in 0 until spellingIdCount) {
            val spelling = NativePinyinEngine.getSpellingStr(spellingIds[index])
                ?.lowercase(Locale.ROOT)
                ?.ifEmpty { return null }
                ?: return null
            append(spelling)
        }
    }.ifEmpty { null }
}

/**
 * Walks the syllables left to right and keeps one path state per key position. Any unmatched
 * syllable returns the fresh result, whose initials are still unset.
 */
internal fun resolveT9CandidatePath(
    keys: String,
    spellingIds: IntArray,
    spellingIdCount: Int,
): T9ResolvedPath {
    val resolvedPath = T9ResolvedPath()
    if (keys.isEmpty() || spellingIds.isEmpty() || spellingIdCount == 0) {
        return resolvedPath
    }

    var states = listOf(
        T9PathState(
            keyPosition = 0,
            abbreviatedSyllableCount = 0,
            pinyinKey = "",
            segmentedPinyinKey = "",
        ),
    )
    val initials = StringBuilder()

    for (slotIndex in 0 until spellingIdCount) {
        val spelling = NativePinyinEngine.getSpellingStr(spellingIds[slotIndex])
            ?.lowercase(Locale.ROOT)
            ?: return resolvedPath
        val fullKey = t9KeysForSpelling(spelling)
        if (spelling.isEmpty() || fullKey.isEmpty()) {
            return resolvedPath
        }
        val initial = spelling.first()
        initials.append(initial)

        // Key edges for this syllable: the full key sequence, its first key alone,
        // and the two-key initial of zh/ch/sh syllables.
        val abbreviatedKey = if (fullKey.length > 1) fullKey.substring(0, 1) else null
        val initialKey = if (spelling.length > 2 && (spelling.startsWith("zh") || spelling.startsWith("ch") || spelling.startsWith("sh"))) {
            fullKey.substring(0, 2)
        } else {
            null
        }
        val edgeKeys = buildList {
            add(fullKey)
            abbreviatedKey?.let { add(it) }
            // Skips the zh/ch/sh initial when it would repeat the edge just added.
            initialKey?.takeIf { it != last() }?.let { add(it) }
        }
        val nextStates = mutableListOf<T9PathState>()

        for (state in states) {
            var keyPosition = state.keyPosition
            // A '1' or apostrophe before a later syllable is consumed and kept as "'" in
            // pinyinKey. segmentedPinyinKey separates every syllable either way.
            val implicitBoundary = slotIndex > 0 &&
                keyPosition < keys.length &&
                isT9Boundary(keys[keyPosition])
            if (implicitBoundary) {
                keyPosition += 1
            }

            for (edgeKey in edgeKeys) {
                val end = keyPosition + edgeKey.length
                if (end > keys.length || keys.substring(keyPosition, end) != edgeKey) {
                    continue
                }
                val nextState = T9PathState(
                    keyPosition = end,
                    abbreviatedSyllableCount = state.abbreviatedSyllableCount +
                        if (edgeKey != fullKey) 1 else 0,
                    pinyinKey = state.pinyinKey + (if (implicitBoundary) "'" else "") + spelling,
                    segmentedPinyinKey = state.segmentedPinyinKey +
                        (if (state.segmentedPinyinKey.isNotEmpty()) "'" else "") +
                        spelling,
                )
                // Paths reaching the same key position collapse into one, so the states stay
                // bounded by keys.length + 1. The one with fewer abbreviated syllables wins, and
                // on a tie the first one stays.
                val duplicateIndex = nextStates.indexOfFirst {
                    it.keyPosition == nextState.keyPosition
                }
                if (duplicateIndex < 0) {
                    nextStates.add(nextState)
                } else if (
                    nextState.abbreviatedSyllableCount <
                    nextStates[duplicateIndex].abbreviatedSyllableCount
                ) {
                    nextStates[duplicateIndex] = nextState
                }
            }
        }

        if (nextStates.isEmpty()) {
            return resolvedPath
        }
        states = nextStates
    }

    for (state in states) {
        val keyPosition = state.keyPosition
        var pinyinKey = state.pinyinKey
        // A boundary right after the last syllable is also counted as consumed.
        val nextPosition = if (keyPosition < keys.length && isT9Boundary(keys[keyPosition])) {
            pinyinKey += "'"
            keyPosition + 1
        } else {
            keyPosition
        }
        // The result is the path that consumed the most keys, then the one with the fewest
        // abbreviations. On a full tie the earlier state stays.
        if (
            !resolvedPath.valid ||
            nextPosition > resolvedPath.consumedKeyLength ||
            (
                nextPosition == resolvedPath.consumedKeyLength &&
                    state.abbreviatedSyllableCount < resolvedPath.abbreviatedSyllableCount
                )
        ) {
            resolvedPath.valid = true
            resolvedPath.consumedKeyLength = nextPosition
            resolvedPath.abbreviatedSyllableCount = state.abbreviatedSyllableCount
            resolvedPath.pinyinKey = pinyinKey
            resolvedPath.segmentedPinyinKey = state.segmentedPinyinKey
        }
    }

    resolvedPath.initials = initials.toString()
    return resolvedPath
}

internal fun t9SpellingsForKeys(keys: String): List<String> {
    // A linked set drops duplicates and keeps full spellings ahead of half spellings.
    val spellings = linkedSetOf<String>()
    val fullStartId = NativePinyinEngine.getFullSplIdStart()
    val fullEndId = fullStartId + NativePinyinEngine.spellingNum

    fun appendIfMatched(spellingId: Int) {
        val spelling = NativePinyinEngine.getSpellingStr(spellingId) ?: return
        if (t9KeysForSpelling(spelling) != keys) {
            return
        }
        spelling.lowercase(Locale.ROOT).ifEmpty { null }?.let { lowercaseSpelling ->
            spellings.add(lowercaseSpelling)
        }
    }

    for (spellingId in fullStartId until fullEndId) {
        appendIfMatched(spellingId)
    }

    // Half spelling ids run from 1 below the full range. Only ids with half2fullNum above zero are
    // tried.
    for (spellingId in 1 until fullStartId) {
        if (NativePinyinEngine.half2fullNum(spellingId) <= 0) {
            continue
        }
        appendIfMatched(spellingId)
    }

    return spellings.toList()
}

/**
 * Returns the full key count, 2 for a matching zh/ch/sh initial, 1 for a matching first key, else
 * 0. For "zhang" ("94264") and keys "9482", the result is 2.
 */
internal fun t9ConsumedKeyLengthForLeadingPinyin(keys: String, leadingPinyin: String): Int {
    val spellingKeys = t9KeysForSpelling(leadingPinyin)
    if (spellingKeys.isEmpty() || keys.isEmpty()) {
        return 0
    }
    if (keys.length >= spellingKeys.length && keys.startsWith(spellingKeys)) {
        return spellingKeys.length
    }
    if (leadingPinyin.length > 2 && (leadingPinyin.startsWith("zh") || leadingPinyin.startsWith("ch") || leadingPinyin.startsWith("sh"))) {
        // minOf guards against keys shorter than two characters.
        val abbreviatedKey = keys.substring(0, minOf(2, keys.length))
        val abbreviatedSpellingKey = spellingKeys.substring(0, 2)
        if (abbreviatedKey == abbreviatedSpellingKey) {
            return 2
        }
    }
    return if (keys[0] == spellingKeys[0]) 1 else 0
}

internal fun normalizeLearnedInput(value: String, isT9: Boolean): String? {
    // The 40-char limit applies before T9 '1' separators are dropped, so an all-'1' input still
    // ends up null.
    if (value.isEmpty() || value.length > 40) {
        return null
    }

    val result = StringBuilder(value.length)
    for (rawCharacter in value) {
        val character = rawCharacter.lowercaseChar()
        if (isT9 && character == '1') {
            continue
        }
        if (isT9) {
            if (character !in '2'..'9') {
                return null
            }
        } else if (character !in 'a'..'z') {
            return null
        }
        result.append(character)
    }
    return result.toString().ifEmpty { null }
}

internal fun lowercaseAscii(value: String): String? {
    val normalized = value.lowercase(Locale.ROOT)
    if (normalized.isEmpty() || normalized.length > 40) {
        return null
    }
    for (character in normalized) {
        if (character !in 'a'..'z') {
            return null
        }
    }
    return normalized
}

internal fun trimLearnedLookupPrefixStates(states: HashMap<String, Int>, limit: Int) {
    if (states.size <= limit) {
        return
    }
    // Keeps the longest keys, then the higher values, then sorts keys alphabetically so that ties
    // resolve the same way every time.
    val retained = states.entries
        .sortedWith(
            compareByDescending<Map.Entry<String, Int>> { it.key.length }
                .thenByDescending { it.value }
                .thenBy { it.key },
        )
        .take(limit)
    states.clear()
    retained.forEach { states.put(it.key, it.value) }
}

/**
 * Keys are unique only while syllableIndex stays below 64. For example, (3, 5) gives 197.
 */
internal fun canonicalSegmentationStateKey(canonicalPosition: Int, syllableIndex: Int): Long =
    (canonicalPosition.toLong() * 64) + syllableIndex

private fun isT9Boundary(character: Char): Boolean = character == '1' || character == '\''

internal fun learnedMatchStateKey(
    canonicalPosition: Int,
    syllableIndex: Int,
    inputPosition: Int,
    hasExpandedSegment: Boolean,
): Long {
    val maxStates = 64L
    // syllableIndex and inputPosition must each stay below 64, and the low bit holds the flag. For
    // example, (1, 2, 3, true) gives 8455.
    return (((canonicalPosition.toLong() * maxStates) + syllableIndex) * maxStates + inputPosition) * 2L +
        if (hasExpandedSegment) 1L else 0L
}
