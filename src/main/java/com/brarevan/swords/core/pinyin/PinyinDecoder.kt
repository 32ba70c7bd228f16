/*
 * Turns typed pinyin letters or T9 digit keys into ranked Chinese candidates by driving one shared
 * native engine, and also matches input against learned phrases, predicts follow-up text and
 * commits chosen candidates. Each public method of the decoder runs inside
 * NativePinyinEngine.locked and does nothing, or returns an empty result, once the decoder is
 * closed. A decode resets the engine, searches the raw bytes, reads the syllable start positions
 * of the best path, then turns sentence and word candidates into PinyinCandidate values carrying
 * consumed length, literal or keyed pinyin, initials and an abbreviation count. Side lookups for a
 * leading syllable run their own searches and then search the original input again, so engine
 * indices handed out stay valid for chooseCandidate. The top-level helpers do ASCII conversion,
 * the keypad letter mapping, T9 path resolution, input normalisation and the packed state keys
 * used by the learned matcher.
 */
package com.brarevan.swords.core.pinyin

import java.util.Locale

/**
 * The constructor is private, so instances come only from create() and isOpen is true for them
 * until close(). Every method reaches the engine inside NativePinyinEngine.locked, because the
 * engine keeps one search state shared by all calls.
 */
class PinyinDecoder private constructor(private var isOpen: Boolean) {

/**
 * Releases this decoder's hold on the engine once; later calls find it closed.
 */
fun close() = NativePinyinEngine.locked {
    // Only the first close reaches release(), so each successful create() is balanced by one
    // release no matter how often close is called.
    if (!isOpen) return@locked
    isOpen = false
    NativePinyinEngine.release()
}

/**
 * Returns false without consulting the engine when the decoder is closed or the input is empty;
 * otherwise the engine alone decides.
 */
fun isFullySpelledPinyin(pinyin: String): Boolean = NativePinyinEngine.locked {
    if (!isOpen || pinyin.isEmpty()) return@locked false
    NativePinyinEngine.isFullySpelledPinyin(pinyin)
}

/**
 * Decides whether the typed input can stand for the learned phrase whose full spelling is
 * canonicalPinyin and whose syllable initials are initials, answering None, Recall or
 * HighConfidence. Input is normalised first (T9 drops '1' separators), and canonical and initials
 * must both be lowercase a-z of at most MAX_SEARCH_STEPS letters, or the answer is None.
 */
fun learnedCompletionMatch(
    input: String,
    canonicalPinyin: String,
    initials: String,
    isT9: Boolean
): PinyinLearnedCompletionMatch = NativePinyinEngine.locked {
    if (!isOpen) return@locked PinyinLearnedCompletionMatch.None
    val normalizedInput = normalizeLearnedInput(input, isT9)
        ?: return@locked PinyinLearnedCompletionMatch.None
    val lowerCanonical = lowercaseAscii(canonicalPinyin)
        ?: return@locked PinyinLearnedCompletionMatch.None
    val lowerInitials = lowercaseAscii(initials)
        ?: return@locked PinyinLearnedCompletionMatch.None
    // Every syllable needs at least one letter, so more initials than canonical letters can never
    // be split into syllables.
    if (lowerInitials.length > lowerCanonical.length) {
        return@locked PinyinLearnedCompletionMatch.None
    }
    // Memo for canSegmentCanonicalPinyin keyed by canonicalSegmentationStateKey; it lives for this
    // one match, so results from other phrases never leak in.
    val canonicalSegmentationCache = HashMap<Long, Boolean>()
    // Visited set of explore states. Positions are capped at 40 by lowercaseAscii and
    // normalizeLearnedInput, below the factor 64 used by learnedMatchStateKey, so distinct states
    // get distinct keys.
    val matchedState = HashSet<Long>()
    // Set once some route consumes the whole input while the rest of the canonical pinyin can
    // still be split over the remaining initials.
    var hasCompletingDecode = false
    // Set only for a completing route that ends on the last initial and in which at least one
    // syllable matched more than its first letter or key.
    var hasExactFullPinyin = false

    // Splits the canonical pinyin into one full syllable per initial and
    // matches a prefix of each syllable's spelling (or T9 keys) against the
    // remaining input.
    fun explore(
        canonicalIdx: Int,
        initialsIdx: Int,
        inputUsed: Int,
        usedSourceSyllable: Boolean
    ) {
        // Prunes the walk when initials, canonical letters or input run out, or when the syllable
        // starting at canonicalIdx does not begin with the expected initial.
        if (initialsIdx >= lowerInitials.length ||
            canonicalIdx >= lowerCanonical.length ||
            inputUsed >= normalizedInput.length ||
            lowerCanonical[canonicalIdx] != lowerInitials[initialsIdx]
        ) return
        // add() returns false for a state already explored, which keeps the walk from repeating
        // work reached by different split orders.
        if (!matchedState.add(learnedMatchStateKey(
                canonicalIdx,
                initialsIdx,
                inputUsed,
                usedSourceSyllable
            ))
        ) return

        // maxLength leaves at least one letter for each remaining initial and never exceeds
        // MAX_PINYIN_SIZE. For canonical "nihao" with initials "nh" at index 0, one initial
        // remains, so maxLength is min(6, 5 - 1 - 0) = 4.
        val remainingInitials = lowerInitials.length - initialsIdx - 1
        val maxLength = minOf(
            MAX_PINYIN_SIZE,
            lowerCanonical.length - remainingInitials - canonicalIdx
        )
        for (segmentLength in 1..maxLength) {
            val segmentEnd = canonicalIdx + segmentLength
            val nextInitials = initialsIdx + 1
            // The segment must end exactly where the next initial's letter begins, or at the end
            // of the canonical pinyin when this is the last initial. With "nihao"/"nh", length 2
            // ends at 'h' and yields "ni"; lengths 1, 3 and 4 are rejected.
            val boundaryMatches = if (nextInitials < lowerInitials.length) {
                segmentEnd < lowerCanonical.length &&
                    lowerCanonical[segmentEnd] == lowerInitials[nextInitials]
            } else {
                segmentEnd == lowerCanonical.length
            }
            if (!boundaryMatches) continue

            val segment = lowerCanonical.substring(
                canonicalIdx,
                segmentEnd
            )
            // Only segments the engine accepts as complete spellings become syllables, so a split
            // like "nih"+"ao" is discarded.
            if (!isFullPinyinSyllable(segment)) continue

            // In T9 mode the syllable is compared as its key digits; an empty key string means
            // some letter has no key and the segment is skipped.
            val routeKey = if (isT9) t9KeysForSpelling(segment) else segment
            if (routeKey.isEmpty()) continue
            // Tries each prefix length of the syllable against the input at inputUsed; the loop
            // breaks at the first mismatch because every longer prefix would also differ.
            for (routeLength in 1..minOf(routeKey.length, normalizedInput.length - inputUsed)) {
                val inputSegment = normalizedInput.substring(
                    inputUsed,
                    inputUsed + routeLength
                )
                if (inputSegment != routeKey.substring(0, routeLength)) break
                // Stays true along the route once any syllable consumed more than its first letter
                // or key, telling a spelled-out route from initials-only input.
                val nextUsedSourceSyllable = usedSourceSyllable || routeLength > 1
                // Input exhausted: the route completes only if the unused canonical tail still
                // splits with the unused initials. Trace for input "nih" on "nihao"/"nh": "ni"
                // uses 2 letters, then "hao" matches "h", reaching length 3; canSegment(5, 2) is
                // true, so both flags become true.
                if (inputUsed + routeLength == normalizedInput.length) {
                    if (canSegmentCanonicalPinyin(
                            lowerInitials,
                            lowerCanonical,
                            canonicalSegmentationCache,
                            segmentEnd,
                            nextInitials
                        )
                    ) {
                        hasCompletingDecode = true
                        if (nextInitials == lowerInitials.length) {
                            hasExactFullPinyin =
                                hasExactFullPinyin || nextUsedSourceSyllable
                        }
                    }
                } else {
                    // Input remains, so the next syllable starts at segmentEnd with the following
                    // initial.
                    explore(
                        segmentEnd,
                        nextInitials,
                        inputUsed + routeLength,
                        nextUsedSourceSyllable
                    )
                }
            }
        }
    }

    // Starts at the first letter, first initial and first input character with no syllable yet
    // spelled out.
    explore(0, 0, 0, false)
    if (!hasCompletingDecode) return@locked PinyinLearnedCompletionMatch.None
    // The whole canonical pinyin in the same alphabet as the input: letters, or key digits in T9
    // mode.
    val decodableProjection = if (isT9) {
        t9KeysForSpelling(lowerCanonical)
    } else {
        lowerCanonical
    }
    // HighConfidence needs at least 4 input characters and either a strict prefix of the
    // projection covering at least half of it, or a spelled-out route over all syllables with
    // projection left over. For "nihao", input "niha" is a prefix and 4 * 2 >= 5, so it is
    // HighConfidence, while "nih" is only Recall because it is shorter than 4.
    val hasRemainingCanonical = normalizedInput.length < decodableProjection.length
    val hasCoherentPrefixInput = hasRemainingCanonical &&
        decodableProjection.startsWith(normalizedInput) &&
        normalizedInput.length * 2 >= decodableProjection.length
    val hasMultiSyllableRecallInput =
        hasRemainingCanonical && hasExactFullPinyin
    return@locked if (
        normalizedInput.length >= 4 &&
        (hasCoherentPrefixInput || hasMultiSyllableRecallInput)
    ) {
        PinyinLearnedCompletionMatch.HighConfidence
    } else {
        PinyinLearnedCompletionMatch.Recall
    }
}

/**
 * Rejects empty and over-long segments before asking the engine; both callers run inside
 * NativePinyinEngine.locked.
 */
private fun isFullPinyinSyllable(syllable: String): Boolean =
    syllable.isNotEmpty() &&
        syllable.length <= MAX_PINYIN_SIZE &&
        NativePinyinEngine.isFullySpelledPinyin(syllable)

// Whether the rest of the canonical pinyin splits into full syllables that
// start with the remaining initials.
private fun canSegmentCanonicalPinyin(
    initials: String,
    canonical: String,
    cache: HashMap<Long, Boolean>,
    canonicalIdx: Int,
    initialsIdx: Int
): Boolean {
    // Success needs initials and canonical letters to run out together; leftover letters after the
    // last initial mean failure.
    if (initialsIdx == initials.length) return canonicalIdx == canonical.length
    if (canonicalIdx >= canonical.length ||
        canonical[canonicalIdx] != initials[initialsIdx]
    ) return false

    // Each (position, initial) pair is computed once and cached, false results included, so
    // repeated calls from explore stay cheap.
    val key = canonicalSegmentationStateKey(canonicalIdx, initialsIdx)
    cache[key]?.let { return it }

    // Same bound as in explore: one letter per remaining initial and at most MAX_PINYIN_SIZE
    // letters per syllable.
    val remainingSourceSyllables = initials.length - initialsIdx - 1
    val maxLength = minOf(
        MAX_PINYIN_SIZE,
        canonical.length - remainingSourceSyllables - canonicalIdx
    )
    var result = false
    // Stops at the first split whose segment is a full syllable and whose tail also splits.
    for (segmentLength in 1..maxLength) {
        val segmentEnd = canonicalIdx + segmentLength
        val nextInitials = initialsIdx + 1
        val boundaryMatches = if (nextInitials < initials.length) {
            segmentEnd < canonical.length &&
                canonical[segmentEnd] == initials[nextInitials]
        } else {
            segmentEnd == canonical.length
        }
        if (!boundaryMatches) continue

        val segment = canonical.substring(
            canonicalIdx,
            segmentEnd
        )
        if (isFullPinyinSyllable(segment) && canSegmentCanonicalPinyin(
                initials,
                canonical,
                cache,
                segmentEnd,
                nextInitials
            )
        ) {
            result = true
            break
        }
    }
    cache[key] = result
    return result
}

/**
 * Builds initials strings, one character per segment, that the normalised input could be split
 * into, for looking up learned phrases. Input shorter than 4 after normalisation, a closed decoder
 * or a zero limit yields an empty list.
 */
fun learnedCompletionLookupPrefixes(
    input: String,
    isT9: Boolean,
    limit: Int
): List<String> = NativePinyinEngine.locked {
    if (!isOpen || limit == 0) return@locked emptyList()
    val normalizedInput = normalizeLearnedInput(input, isT9)
        ?: return@locked emptyList()
    if (normalizedInput.length < 4) return@locked emptyList()

    // Score every prefix of every spelling: 2 for a complete spelling, 1 for a
    // partial one, keeping the best score per prefix.
    val keyScores = HashMap<String, Int>()
    // Walks every full spelling id, from getFullSplIdStart for getSpellingNum ids, to learn which
    // strings are spellings or spelling prefixes.
    val spellingCount = NativePinyinEngine.getSpellingNum()
    val firstSpellingId = NativePinyinEngine.getFullSplIdStart()
    for (spellingId in firstSpellingId until firstSpellingId + spellingCount) {
        val spelling = NativePinyinEngine.getSpellingStr(spellingId) ?: continue
        // In T9 mode spellings are scored under their key digits, so the table matches digit input
        // directly.
        val key = if (isT9) t9KeysForSpelling(spelling) else spelling
        val normalizedKey = key.lowercase(Locale.ROOT)
        if (normalizedKey.isEmpty()) continue
        for (length in 1..normalizedKey.length) {
            val prefix = normalizedKey.substring(0, length)
            // A prefix that is a whole spelling scores 2 and a partial one 1; the best score per
            // prefix is kept, so "ni" scores 2 even though it also begins "nian".
            val score = if (length == normalizedKey.length) 2 else 1
            val previous = keyScores[prefix]
            if (previous == null || previous < score) {
                keyScores[prefix] = score
            }
        }
    }

    // Beam width is limit * 8 clamped to 64..256: a limit of 5 gives 64, 20 gives 160 and 50 gives
    // 256.
    val maxStatesPerColumn = maxOf(64, minOf(256, limit * 8))
    // columns[i] maps each initials string for a split of the first i input characters to its best
    // score.
    val columns = Array(normalizedInput.length + 1) {
        HashMap<String, Int>()
    }
    // Seeds the empty split at position 0 with score 0; every other state grows from it.
    columns[0][""] = 0

    for (start in normalizedInput.indices) {
        // Trims before expanding so each column fans out from at most maxStatesPerColumn states;
        // an empty column means no split reaches this position.
        trimLearnedLookupPrefixStates(columns[start], maxStatesPerColumn)
        if (columns[start].isEmpty()) continue

        val maxLength = minOf(
            MAX_PINYIN_SIZE,
            normalizedInput.length - start
        )
        for (length in 1..maxLength) {
            val end = start + length
            val key = normalizedInput.substring(start, end)
            val keyScore = keyScores[key] ?: continue
            // Longer segments win quadratically: a complete 3-letter spelling adds 2 * 8 + 9 = 25,
            // while three 1-letter partial segments add only 3 * (8 + 1) = 27 spread over three
            // syllables.
            val segmentScore = keyScore * 8 + length * length
            val targetColumn = columns[end]

            for ((prefix, previousScore) in columns[start]) {
                // Each segment contributes only its first character, so the state key is the
                // initials string of the split, digits in T9 mode.
                val nextPrefix = prefix + key[0]
                val nextScore = previousScore + segmentScore
                val previous = targetColumn[nextPrefix]
                if (previous == null || previous < nextScore) {
                    targetColumn[nextPrefix] = nextScore
                }
            }
        }
    }

    trimLearnedLookupPrefixStates(
        columns[normalizedInput.length],
        maxStatesPerColumn
    )
    val finalColumn = columns[normalizedInput.length]
    // Keeps keys with at least two segments and with fewer segments than input characters, so at
    // least one segment spans several characters. Order is most segments first, then higher score,
    // then alphabetical, before taking limit entries.
    finalColumn.entries
        .filter { it.key.length >= 2 && it.key.length < normalizedInput.length }
        .sortedWith(
            compareByDescending<Map.Entry<String, Int>> { it.key.length }
                .thenByDescending { it.value }
                .thenBy { it.key }
        )
        .map { it.key }
        .take(limit)
}

/**
 * Standard decode with no leading single-character lookups.
 */
fun candidatesForPinyin(pinyin: String, limit: Int): List<PinyinCandidate> =
    candidatesForPinyin(
        pinyin,
        limit,
        leadingSingleCharacterLimit = 0
    )

/**
 * Standard decode: at most two sentence candidates and a cost gap of 200 for multi-lemma
 * alternates.
 */
fun candidatesForPinyin(
    pinyin: String,
    limit: Int,
    leadingSingleCharacterLimit: Int
): List<PinyinCandidate> =
    decodedCandidatesForPinyin(
        pinyin,
        limit,
        leadingSingleCharacterLimit,
        maximumSentenceCandidateCount =
            MAX_STANDARD_SENTENCE_CANDIDATE_COUNT,
        maximumAlternateSentenceCostGap =
            MAX_ALTERNATE_SENTENCE_COST_GAP
    )

/**
 * Corrected decode with no leading single-character lookups.
 */
fun candidatesForCorrectedPinyin(pinyin: String, limit: Int): List<PinyinCandidate> =
    candidatesForCorrectedPinyin(
        pinyin,
        limit,
        leadingSingleCharacterLimit = 0
    )

/**
 * Corrected decode admits more alternates than the standard one: up to three sentence candidates
 * within a cost gap of 1500.
 */
fun candidatesForCorrectedPinyin(
    pinyin: String,
    limit: Int,
    leadingSingleCharacterLimit: Int
): List<PinyinCandidate> =
    decodedCandidatesForPinyin(
        pinyin,
        limit,
        leadingSingleCharacterLimit,
        maximumSentenceCandidateCount =
            MAX_CORRECTED_SENTENCE_CANDIDATE_COUNT,
        maximumAlternateSentenceCostGap =
            MAX_CORRECTED_SENTENCE_COST_GAP
    )

/**
 * Runs one search, offers sentence candidates then word candidates through appendCandidate, and
 * optionally adds single characters for the first syllable. The result holds at most limit entries
 * from the main pass, plus up to leadingSingleCharacterLimit leading singles appended afterwards.
 */
private fun decodedCandidatesForPinyin(
    pinyin: String,
    limit: Int,
    leadingSingleCharacterLimit: Int,
    maximumSentenceCandidateCount: Int,
    maximumAlternateSentenceCostGap: Double
): List<PinyinCandidate> = NativePinyinEngine.locked {
    if (!isOpen || pinyin.isEmpty() || limit == 0) return@locked emptyList()
    // Clears earlier search state so the search below starts from this input alone.
    NativePinyinEngine.resetSearch()
    // Non-ASCII input skips the engine search and leaves count at 0, so only the leading-prefix
    // branch can still add results.
    val rawInput = asciiBytesOrNull(pinyin)
    var pathStarts = IntArray(0)
    var bestPathLength = 0
    val count = if (rawInput != null) {
        val searchCount = NativePinyinEngine.search(rawInput)
        // Start offsets of each syllable on the best path plus a final end offset, so size - 1 is
        // the syllable count and pathStarts[i + 1] ends syllable i.
        pathStarts = NativePinyinEngine.getSplStartPos()
        bestPathLength = pathStarts.size - 1
        searchCount
    } else {
        0L
    }
    val hasDecodedPath = count > 0 && bestPathLength > 0
    // End of the first decoded syllable; stays 0 when nothing decoded, which later disables the
    // first leading branch.
    val leadingEnd = if (hasDecodedPath) pathStarts[1] else 0
    val candidates = ArrayList<PinyinCandidate>(limit)
    val seen = HashSet<String>(limit)

    // Maps a candidate onto the best path by taking its text length as its syllable count. For
    // "nihao" with starts [0, 2, 5], a two-character text consumes 5 with literal "nihao" and
    // initials "nh"; a one-character text consumes 2 with literal "ni".
    fun appendCandidate(
        text: String,
        engineCandidateIndex: Int,
        languageCost: Double,
        languageLemmaCount: Int,
        spellingIds: IntArray,
        spellingIdCount: Int
    ) {
        if (text.isEmpty()) return
        // Capped by bestPathLength so pathStarts[syllableCount] stays in range for texts longer
        // than the decoded path.
        val syllableCount = minOf(text.length, bestPathLength)
        val consumed = pathStarts[syllableCount]
        val literal = pinyin.substring(0, consumed).lowercase(Locale.ROOT)
        var abbreviated = 0
        val decodedPath = StringBuilder(syllableCount)
        for (index in 0 until syllableCount) {
            val start = pathStarts[index]
            val end = pathStarts[index + 1]
            if (start >= pinyin.length) continue
            val token = pinyin.substring(start, start + 1).lowercase(Locale.ROOT)
            decodedPath.append(token)
            // A syllable typed as one letter counts as abbreviated unless that letter is a, e or
            // o: input "nh" with starts [0, 1, 2] gives 2 abbreviated syllables.
            if (end == start + 1 && token != "a" && token != "e" && token != "o") {
                abbreviated++
            }
        }
        // Deduplicates on consumed length plus text, so the same text covering a different amount
        // of input is still kept.
        if (seen.add("$consumed:$text")) {
            val decoded = PinyinCandidate(
                text,
                consumed,
                engineCandidateIndex,
                literal,
                decodedPath.toString(),
                syllableCount,
                abbreviated,
                languageCost,
                languageLemmaCount
            )
            // The canonical key is attached only when the candidate has a spelling id for every
            // counted syllable.
            if (spellingIdCount >= syllableCount) {
                resolveCanonicalPinyin(spellingIds, syllableCount)?.let {
                    decoded.canonicalPinyinKey = it
                }
            }
            candidates.add(decoded)
        }
    }

    // Sentence 0 is always offered and sets the best cost. Later single-lemma sentences always
    // pass, while multi-lemma ones need an index below the cap, non-negative costs and a gap
    // within the limit. With the standard caps, index 1 at cost 1150 against 1000 passes, but
    // index 2 never does.
    val sentenceCount = NativePinyinEngine.getSentenceCandidateNum()
    var bestSentenceCost = -1.0
    for (sentenceIndex in 0 until sentenceCount) {
        if (candidates.size >= limit) break
        val sentenceCandidate =
            NativePinyinEngine.getSentenceCandidate(sentenceIndex) ?: continue
        val sentenceCost =
            sentenceCandidate.languageCost
        val sentenceLemmaCount =
            sentenceCandidate.lemmaCount
        if (sentenceIndex == 0) {
            bestSentenceCost = sentenceCost
        } else if (
            sentenceLemmaCount > 1 &&
                !(sentenceIndex < maximumSentenceCandidateCount &&
                    bestSentenceCost >= 0.0 &&
                    sentenceCost >= 0.0 &&
                    sentenceCost - bestSentenceCost <=
                        maximumAlternateSentenceCostGap)
        ) continue
        // Only sentence 0 keeps engine index 0; alternates get NO_ENGINE_INDEX, which
        // chooseCandidate does not forward to the engine.
        appendCandidate(
            sentenceCandidate.text,
            if (sentenceIndex == 0) 0 else NO_ENGINE_INDEX,
            sentenceCost,
            sentenceLemmaCount,
            sentenceCandidate.spellingIds,
            sentenceCandidate.spellingIds.size
        )
    }
    // Word candidates start at index 1 and stop at SCAN_LIMIT or once limit entries exist;
    // duplicates are dropped inside appendCandidate.
    for (index in 1 until minOf(count.toInt(), SCAN_LIMIT)) {
        if (candidates.size >= limit) break
        val candidate = NativePinyinEngine.getCandidate(index)
            ?: continue
        appendCandidate(
            candidate.text,
            index,
            candidate.languageCost,
            candidate.lemmaCount,
            candidate.spellingIds,
            candidate.spellingIds.size
        )
    }
    // Leading segment: the first decoded syllable when it is shorter than the input. Failing a
    // decode, it is the longest single-syllable prefix, looked up only when leading singles are
    // requested.
    val leadingSegment = if (
        leadingEnd > 0 &&
        leadingEnd < pinyin.length
    ) {
        pinyin.substring(0, leadingEnd).lowercase(Locale.ROOT)
    } else if (
        !hasDecodedPath &&
        leadingSingleCharacterLimit > 0
    ) {
        longestDecodablePinyinPrefix(pinyin)
    } else {
        null
    }
    val leadingLength = leadingSegment?.length ?: 0
    // Leading singles are added only when requested and a non-empty leading segment exists.
    if (
        leadingSegment != null &&
            leadingSingleCharacterLimit > 0 &&
            leadingLength > 0
    ) {
        val leadingBytes =
            asciiBytesOrNull(leadingSegment)
        if (leadingBytes != null) {
            // This search replaces the main one; it is accepted only when the segment decodes as
            // exactly one syllable spanning all of it.
            NativePinyinEngine.resetSearch()
            val leadingCount =
                NativePinyinEngine.search(
                    leadingBytes
                )
            val leadingPathStarts =
                NativePinyinEngine.getSplStartPos()
            val leadingSyllableCount =
                leadingPathStarts.size - 1
            if (
                leadingCount > 0 &&
                    leadingSyllableCount == 1 &&
                    leadingPathStarts[1] ==
                    leadingLength
            ) {
                val leadingInitial =
                    leadingSegment.substring(0, 1)
                // A one-letter leading segment other than a, e or o counts as one abbreviated
                // syllable.
                val abbreviatedCount =
                    if (
                        leadingLength == 1 &&
                            leadingInitial != "a" &&
                            leadingInitial != "e" &&
                            leadingInitial != "o"
                    ) {
                        1
                    } else {
                        0
                    }
                var singleCount = 0
                // Scans from index 0 and keeps single-character, single-lemma candidates until
                // leadingSingleCharacterLimit of them are added.
                for (index in 0 until minOf(leadingCount.toInt(), SCAN_LIMIT)) {
                    if (singleCount >= leadingSingleCharacterLimit) break
                    val candidate = NativePinyinEngine.getCandidate(index) ?: continue
                    if (candidate.text.length != 1 || candidate.lemmaCount != 1) continue
                    // Keyed by the leading length, so a character already offered for the whole
                    // input is still offered for the first syllable.
                    if (seen.add("$leadingLength:${candidate.text}")) {
                        candidates.add(
                            PinyinCandidate(
                                candidate.text,
                                leadingLength,
                                NO_ENGINE_INDEX,
                                leadingSegment,
                                leadingInitial,
                                1,
                                abbreviatedCount,
                                candidate.languageCost,
                                candidate.lemmaCount
                            ).also { result ->
                                resolveCanonicalPinyin(
                                    candidate.spellingIds,
                                    candidate.spellingIds.size
                                )?.let {
                                    result.canonicalPinyinKey = it
                                }
                            }
                        )
                        singleCount++
                    }
                }
            }
        }
        // The leading lookup replaced the live query; restore it.
        NativePinyinEngine.resetSearch()
        // Re-runs the main search so later engine indices refer to the full input again; with
        // non-ASCII input the engine is left reset.
        if (rawInput != null) NativePinyinEngine.search(rawInput)
    }
    candidates
}

/**
 * Returns one page of single-lemma engine candidates starting at offset, together with the total
 * count and the engine index to resume from.
 */
private fun candidatePageForPinyinImpl(
    pinyin: String,
    offset: Int,
    limit: Int
): PinyinCandidatePage = NativePinyinEngine.locked {
    if (!isOpen || pinyin.isEmpty()) return@locked PinyinCandidatePage(
        emptyList(),
        0,
        0,
        false
    )
    val rawInput = asciiBytesOrNull(pinyin) ?: return@locked PinyinCandidatePage(
        emptyList(),
        0,
        0,
        false
    )
    NativePinyinEngine.resetSearch()
    val totalCount =
        NativePinyinEngine.search(rawInput).toInt()
    // Index 0 is skipped whenever the engine has any candidates.
    val startIndex = minOf(
        maxOf(offset, minOf(1, totalCount)),
        totalCount
    )
    val remainingCount =
        minOf(limit, totalCount - startIndex)
    if (remainingCount == 0) return@locked PinyinCandidatePage(
        emptyList(),
        totalCount,
        startIndex,
        false
    )
    val pathStarts = NativePinyinEngine.getSplStartPos()
    val segmentedSyllableCount = pathStarts.size - 1
    // No candidates or no segmented syllables leaves nothing to map, even though the total is
    // still reported.
    if (totalCount == 0 || segmentedSyllableCount == 0) {
        return@locked PinyinCandidatePage(
            emptyList(),
            totalCount,
            startIndex,
            false
        )
    }

    val seen =
        HashSet<String>(remainingCount)
    val candidates =
        ArrayList<PinyinCandidate>(remainingCount)
    var index = startIndex
    // Filtered or duplicate entries still advance index without filling the page, so the next
    // offset is the first index not scanned.
    while (index < totalCount && candidates.size < remainingCount) {
        val candidate = candidateAtIndex(segmentedSyllableCount, pathStarts, pinyin, index)
        if (candidate != null &&
            seen.add(
                "${candidate.consumedPinyinLength}:${candidate.text}"
            )
        ) {
            candidates.add(candidate)
        }
        index++
    }
    // Reports the candidates, the engine total, the resume index and whether any engine candidates
    // remain past it.
    PinyinCandidatePage(
        candidates,
        totalCount,
        index,
        index < totalCount
    )
}

/**
 * Builds a page entry from engine candidate index, mapping its text length onto the decoded path
 * as appendCandidate does, but keeping only single-lemma candidates and their real engine index.
 */
private fun candidateAtIndex(
    segmentedSyllableCount: Int,
    pathStarts: IntArray,
    pinyin: String,
    index: Int
): PinyinCandidate? {
    val candidate = NativePinyinEngine.getCandidate(index)
        ?: return null
    if (candidate.lemmaCount != 1) return null

    val textLength = candidate.text.length
    if (textLength == 0) return null

    val syllableCount = minOf(textLength, segmentedSyllableCount)
    val consumed = pathStarts[syllableCount]
    // A path ending past the input cannot give a literal, so the entry is dropped.
    if (consumed > pinyin.length) return null

    val literal = pinyin.substring(0, consumed).lowercase(Locale.ROOT)
    val decodedPath = StringBuilder(syllableCount)
    var abbreviated = 0
    for (syllableIndex in 0 until syllableCount) {
        val start = pathStarts[syllableIndex]
        val end = pathStarts[syllableIndex + 1]
        // Unlike appendCandidate, syllables whose end lies past the input are skipped too.
        if (start >= pinyin.length || end > pinyin.length) continue
        val token = pinyin.substring(start, start + 1).lowercase(Locale.ROOT)
        decodedPath.append(token)
        if (end == start + 1 && token != "a" && token != "e" && token != "o") {
            abbreviated++
        }
    }

    return PinyinCandidate(
        candidate.text,
        consumed,
        index,
        literal,
        decodedPath.toString(),
        syllableCount,
        abbreviated,
        candidate.languageCost,
        candidate.lemmaCount
    ).also { result ->
        if (candidate.spellingIds.size >= syllableCount) {
            resolveCanonicalPinyin(candidate.spellingIds, syllableCount)?.let {
                result.canonicalPinyinKey = it
            }
        }
    }
}

/**
 * T9 decode with no leading single-character lookups.
 */
fun candidatesForT9(keys: String, limit: Int): List<PinyinCandidate> =
    candidatesForT9(
        keys,
        limit,
        leadingSingleCharacterLimit = 0
    )

/**
 * T9 decode that can also add up to leadingSingleCharacterLimit single characters for the first
 * key syllable.
 */
fun candidatesForT9(
    keys: String,
    limit: Int,
    leadingSingleCharacterLimit: Int
): List<PinyinCandidate> =
    candidatesForT9Impl(keys, limit, leadingSingleCharacterLimit)

/**
 * T9 counterpart of decodedCandidatesForPinyin: one searchT9, sentence then word candidates, then
 * optional leading singles. It gives up when the engine's spelling ids do not line up one-to-one
 * with the segmented syllables.
 */
private fun candidatesForT9Impl(
    keys: String,
    limit: Int,
    leadingSingleCharacterLimit: Int
): List<PinyinCandidate> = NativePinyinEngine.locked {
    if (!isOpen || keys.isEmpty() || limit == 0) return@locked emptyList()

    val rawInput = asciiBytesOrNull(keys)
        ?: return@locked emptyList()
    NativePinyinEngine.resetSearch()
    val count = NativePinyinEngine.searchT9(rawInput)
    val pathStarts = NativePinyinEngine.getSplStartPos()
    val splIds = NativePinyinEngine.getSplIds()
    val segmentedSyllableCount = pathStarts.size - 1
    if (
        count == 0L ||
        segmentedSyllableCount == 0 ||
        splIds.size != segmentedSyllableCount
    ) return@locked emptyList()
    // Keys covered by the first segmented syllable; the leading-single lookup runs only when this
    // is shorter than all keys.
    val leadingKeyLength = pathStarts[1]
    val candidates = ArrayList<PinyinCandidate>(limit)
    val seen = HashSet<String>(limit)

    // Prefers the path resolveT9CandidatePath finds for the candidate's own spelling ids; when
    // none fits, falls back to the engine's segmentation of the keys and its path spelling ids.
    fun appendCandidate(
        text: String,
        engineCandidateIndex: Int,
        languageCost: Double,
        languageLemmaCount: Int,
        spellingIds: IntArray,
        spellingIdCount: Int
    ) {
        if (text.isEmpty()) return

        val initialSyllableCount =
            minOf(text.length, segmentedSyllableCount)
        var consumedKeyLength =
            pathStarts[initialSyllableCount]
        val keyed = StringBuilder()
        val initials = StringBuilder(initialSyllableCount)
        var abbreviated = 0
        val resolvedPath = resolveT9CandidatePath(
            keys,
            spellingIds,
            spellingIdCount
        )
        // A resolved path counts one syllable per spelling id; the fallback below overwrites this
        // with the text-length estimate.
        var syllableCount = spellingIdCount
        if (resolvedPath.valid) {
            consumedKeyLength = resolvedPath.consumedKeyLength
            keyed.append(resolvedPath.pinyinKey)
            initials.append(resolvedPath.initials)
            abbreviated =
                resolvedPath.abbreviatedSyllableCount
        } else {
            // Fall back to the engine's own segmentation of the keys.
            for (index in 0 until initialSyllableCount) {
                val start = pathStarts[index]
                val end = pathStarts[index + 1]
                // An apostrophe goes before this syllable when the previous syllable's key span
                // holds a '1' or apostrophe separator.
                if (index > 0 && start <= keys.length) {
                    val separatorSegment =
                        keys.substring(
                            pathStarts[index - 1],
                            start
                        )
                    if (
                        separatorSegment.contains('1') ||
                            separatorSegment.contains(
                                '\''
                            )
                    ) {
                        keyed.append('\'')
                    }
                }
                // The fallback spells syllables from the engine's path ids, not the candidate's,
                // and skips syllables without a spelling.
                val spelling =
                    NativePinyinEngine.getSpellingStr(splIds[index])
                        ?.lowercase(Locale.ROOT)
                        ?: ""
                if (spelling.isEmpty()) continue
                keyed.append(spelling)
                val initial = spelling.substring(0, 1)
                initials.append(initial)

                // A one-letter spelling typed with a single letter key counts
                // as an abbreviated syllable.
                val letterKeyCount =
                    if (
                        start < keys.length &&
                            end <= keys.length
                    ) {
                        keys.substring(start, end).count {
                            it in '2'..'9'
                        }
                    } else {
                        0
                    }
                if (
                    letterKeyCount == 1 &&
                    spelling.length == 1 &&
                    spelling != "a" &&
                    spelling != "e" &&
                    spelling != "o"
                ) {
                    abbreviated++
                }
            }
            // A trailing '1' or apostrophe at the end of the last syllable's key span is kept as a
            // trailing apostrophe in the keyed pinyin.
            if (
                initialSyllableCount > 0 &&
                consumedKeyLength <= keys.length
            ) {
                val terminatingSegment =
                    keys.substring(
                        pathStarts[initialSyllableCount - 1],
                        consumedKeyLength
                    )
                if (
                    terminatingSegment.endsWith("1") ||
                        terminatingSegment.endsWith("'")
                ) {
                    keyed.append('\'')
                }
            }
            syllableCount = initialSyllableCount
        }
        // Deduplicates on consumed key length plus text, as in the letter decode.
        if (seen.add("$consumedKeyLength:$text")) {
            val decoded = PinyinCandidate(
                text,
                consumedKeyLength,
                engineCandidateIndex,
                keyed.toString(),
                initials.toString(),
                syllableCount,
                abbreviated,
                languageCost,
                languageLemmaCount
            )
            // The segmented key exists only for a resolved path, so fallback candidates leave it
            // unset.
            if (resolvedPath.valid) {
                decoded.segmentedPinyinKey =
                    resolvedPath.segmentedPinyinKey
            }
            candidates.add(decoded)
        }
    }

    // Sentence 0 is always offered. Single-lemma sentences always pass, while a multi-lemma one
    // passes if it is sentence 1 within 200 of the best cost, or if it is fully spelled, within
    // 6000 of the best, and fewer than 4 fully spelled sentences came before it.
    val sentenceCount = NativePinyinEngine.getSentenceCandidateNum()
    var bestSentenceCost = -1.0
    var fullySpelledSentenceCount = 0
    for (sentenceIndex in 0 until sentenceCount) {
        if (candidates.size >= limit) break
        val sentenceCandidate =
            NativePinyinEngine.getSentenceCandidate(sentenceIndex) ?: continue
        val sentenceCost =
            sentenceCandidate.languageCost
        val sentenceLemmaCount =
            sentenceCandidate.lemmaCount
        val resolvedPath =
            resolveT9CandidatePath(
                keys,
                sentenceCandidate.spellingIds,
                sentenceCandidate.spellingIds.size
            )
        // Fully spelled means a resolved path covering every key with no abbreviated syllable.
        val fullySpelledSentence =
            resolvedPath.valid &&
                resolvedPath.consumedKeyLength ==
                keys.length &&
                resolvedPath.abbreviatedSyllableCount == 0
        if (sentenceIndex == 0) {
            bestSentenceCost = sentenceCost
        } else if (sentenceLemmaCount > 1) {
            val nearAlternate =
                sentenceIndex == 1 &&
                    bestSentenceCost >= 0.0 &&
                    sentenceCost >= 0.0 &&
                    sentenceCost - bestSentenceCost <=
                        MAX_ALTERNATE_SENTENCE_COST_GAP
            val completeAlternate =
                fullySpelledSentence &&
                    fullySpelledSentenceCount <
                    MAX_T9_FULLY_SPELLED_SENTENCE_CANDIDATE_COUNT &&
                    bestSentenceCost >= 0.0 &&
                    sentenceCost >= 0.0 &&
                    sentenceCost - bestSentenceCost <=
                        MAX_T9_FULLY_SPELLED_SENTENCE_COST_GAP
            if (
                !nearAlternate &&
                    !completeAlternate
            ) continue
        }
        // Sentences 0 and 1 keep their engine index, so either can be committed through
        // chooseCandidate; later ones get NO_ENGINE_INDEX.
        appendCandidate(
            sentenceCandidate.text,
            if (sentenceIndex <= 1) sentenceIndex else NO_ENGINE_INDEX,
            sentenceCost,
            sentenceLemmaCount,
            sentenceCandidate.spellingIds,
            sentenceCandidate.spellingIds.size
        )
        // Counts every fully spelled sentence that reached appendCandidate, sentence 0 and dropped
        // duplicates included, toward the cap of 4.
        if (fullySpelledSentence) {
            fullySpelledSentenceCount++
        }
    }
    // Word candidates from index 1, capped by SCAN_LIMIT and limit, as in the letter decode.
    for (index in 1 until minOf(count.toInt(), SCAN_LIMIT)) {
        if (candidates.size >= limit) break
        val candidate = NativePinyinEngine.getCandidate(index)
            ?: continue
        appendCandidate(
            candidate.text,
            index,
            candidate.languageCost,
            candidate.lemmaCount,
            candidate.spellingIds,
            candidate.spellingIds.size
        )
    }

    if (
        leadingSingleCharacterLimit > 0 &&
        leadingKeyLength > 0 &&
        leadingKeyLength < keys.length
    ) {
        // Leading singles are filtered through the same seen set, so characters already offered
        // for that key length are not repeated.
        candidates.addAll(
            t9LeadingSingleCandidates(
                keys.substring(0, leadingKeyLength),
                leadingSingleCharacterLimit,
                seen
            )
        )
        // The leading lookup replaced the live query; restore it.
        NativePinyinEngine.resetSearch()
        // t9LeadingSingleCandidates ran letter searches, so the T9 search is restored for later
        // engine indices.
        NativePinyinEngine.searchT9(rawInput)
    }
    candidates
}

/**
 * Lists characters for an explicit leading pinyin chosen over T9 keys. It finds how many keys that
 * pinyin covers, decodes the pinyin as letters through candidatesForPinyin, which enters
 * NativePinyinEngine.locked again, and keeps candidates spanning the whole pinyin as one syllable.
 */
private fun candidatesForT9LeadingPinyinImpl(
    keys: String,
    leadingPinyin: String,
    limit: Int
): List<PinyinCandidate> = NativePinyinEngine.locked {
    if (
        !isOpen ||
        keys.isEmpty() ||
        leadingPinyin.isEmpty() ||
        limit == 0
    ) return@locked emptyList()

    val lowerLeadingPinyin =
        leadingPinyin.lowercase(Locale.ROOT)
    val leadingKeyLength =
        t9ConsumedKeyLengthForLeadingPinyin(
            keys,
            lowerLeadingPinyin
        )
    if (leadingKeyLength == 0) return@locked emptyList()

    // Fewer covered keys than letters marks the syllable abbreviated: "zhang" over keys "94..."
    // covers 2 keys, below its 5 letters, so the count is 1; "ni" over "64" counts 0.
    val abbreviatedCount = if (leadingKeyLength < lowerLeadingPinyin.length) 1 else 0
    val pinyinCandidates = candidatesForPinyin(lowerLeadingPinyin, limit)
    val result = ArrayList<PinyinCandidate>(pinyinCandidates.size)
    for (candidate in pinyinCandidates) {
        if (
            candidate.consumedSyllableCount == 1 &&
            candidate.consumedPinyinLength == lowerLeadingPinyin.length
        ) {
            // Results are re-expressed in key terms: consumed length is the key length, and
            // NO_ENGINE_INDEX is used because the engine indices belonged to the letter search.
            result.add(
                PinyinCandidate(
                    candidate.text,
                    leadingKeyLength,
                    NO_ENGINE_INDEX,
                    lowerLeadingPinyin,
                    lowerLeadingPinyin.substring(0, 1),
                    1,
                    abbreviatedCount,
                    candidate.languageCost,
                    candidate.lemmaCount
                )
            )
        }
    }
    result
}

/**
 * T9 counterpart of candidatePageForPinyinImpl, with the same start-index rule and the same check
 * that spelling ids line up with syllables.
 */
private fun candidatePageForT9Impl(
    keys: String,
    offset: Int,
    limit: Int
): PinyinCandidatePage = NativePinyinEngine.locked {
    if (!isOpen || keys.isEmpty()) return@locked PinyinCandidatePage(
        emptyList(),
        0,
        0,
        false
    )
    val rawInput = asciiBytesOrNull(keys) ?: return@locked PinyinCandidatePage(
        emptyList(),
        0,
        0,
        false
    )
    NativePinyinEngine.resetSearch()
    val count = NativePinyinEngine.searchT9(rawInput).toInt()
    // Same rule as the letter page: index 0 is skipped when any candidate exists, and the start
    // never passes the total.
    val startIndex = minOf(
        maxOf(offset, minOf(1, count)),
        count
    )
    val remainingCount = minOf(limit, count - startIndex)
    if (remainingCount == 0) return@locked PinyinCandidatePage(
        emptyList(),
        count,
        startIndex,
        false
    )
    val pathStarts = NativePinyinEngine.getSplStartPos()
    val splIds = NativePinyinEngine.getSplIds()
    val segmentedSyllableCount = pathStarts.size - 1
    if (
        count == 0 ||
        segmentedSyllableCount == 0 ||
        splIds.size != segmentedSyllableCount
    ) return@locked PinyinCandidatePage(
        emptyList(),
        count,
        startIndex,
        false
    )

    val seen = HashSet<String>(remainingCount)
    val candidates = ArrayList<PinyinCandidate>(remainingCount)
    var index = startIndex
    // Dropped or duplicate entries still advance index, so the page's next offset resumes right
    // after the last scanned index.
    while (index < count && candidates.size < remainingCount) {
        val candidate = t9CandidateAtIndex(
            segmentedSyllableCount,
            pathStarts,
            keys,
            splIds,
            index
        )
        if (candidate != null &&
            seen.add(
                "${candidate.consumedPinyinLength}:${candidate.text}"
            )
        ) {
            candidates.add(candidate)
        }
        index++
    }

    PinyinCandidatePage(
        candidates,
        count,
        index,
        index < count
    )
}

/**
 * Builds one single-lemma T9 page entry, preferring the resolved path. In the fallback a syllable
 * without a spelling drops the whole entry, unlike appendCandidate, which skips that syllable.
 */
private fun t9CandidateAtIndex(
    segmentedSyllableCount: Int,
    pathStarts: IntArray,
    keys: String,
    splIds: IntArray,
    index: Int
): PinyinCandidate? {
    val candidate = NativePinyinEngine.getCandidate(index)
        ?: return null
    if (candidate.lemmaCount != 1) return null

    val textLength = candidate.text.length
    if (textLength == 0) return null

    val resolvedPath =
        resolveT9CandidatePath(
            keys,
            candidate.spellingIds,
            candidate.spellingIds.size
        )

    // A resolved path counts syllables by the candidate's spelling ids; the fallback maps text
    // length onto the segmentation.
    val consumedSyllableCount =
        if (resolvedPath.valid) {
            candidate.spellingIds.size
        } else {
            minOf(textLength, segmentedSyllableCount)
        }
    val consumedKeyLength = if (resolvedPath.valid) {
        resolvedPath.consumedKeyLength
    } else {
        pathStarts[consumedSyllableCount]
    }
    if (consumedKeyLength > keys.length) return null

    val keyed = StringBuilder()
    val initials = StringBuilder(consumedSyllableCount)
    var abbreviated = 0
    if (resolvedPath.valid) {
        keyed.append(resolvedPath.pinyinKey)
        initials.append(resolvedPath.initials)
        abbreviated = resolvedPath.abbreviatedSyllableCount
    } else {
        for (syllableIndex in 0 until consumedSyllableCount) {
            val start = pathStarts[syllableIndex]
            val end = pathStarts[syllableIndex + 1]
            if (syllableIndex > 0 && start <= keys.length) {
                val separator = keys.substring(
                    pathStarts[syllableIndex - 1],
                    start
                )
                if (separator.contains('1') || separator.contains('\'')) {
                    keyed.append('\'')
                }
            }
            val spelling = NativePinyinEngine.getSpellingStr(splIds[syllableIndex])
                ?.lowercase(Locale.ROOT)
                ?: return null
            if (spelling.isEmpty()) return null
            keyed.append(spelling)
            val initial = spelling.substring(0, 1)
            initials.append(initial)
            val letterKeyCount = if (start < keys.length && end <= keys.length) {
                keys.substring(start, end).count { it in '2'..'9' }
            } else {
                0
            }
            if (
                letterKeyCount == 1 &&
                spelling.length == 1 &&
                spelling != "a" &&
                spelling != "e" &&
                spelling != "o"
            ) {
                abbreviated++
            }
        }

        // The trailing separator rule matches appendCandidate: a final '1' or apostrophe adds a
        // closing apostrophe.
        if (consumedSyllableCount > 0) {
            val finalSegment = keys.substring(
                pathStarts[consumedSyllableCount - 1],
                consumedKeyLength
            )
            if (finalSegment.endsWith("1") || finalSegment.endsWith("'")) {
                keyed.append('\'')
            }
        }
    }

    return PinyinCandidate(
        candidate.text,
        consumedKeyLength,
        index,
        keyed.toString(),
        initials.toString(),
        consumedSyllableCount,
        abbreviated,
        candidate.languageCost,
        candidate.lemmaCount
    ).also {
        if (resolvedPath.valid) {
            it.segmentedPinyinKey =
                resolvedPath.segmentedPinyinKey
        }
    }
}

/**
 * Pages candidates for an explicit leading pinyin over T9 keys. Page 0 opens with the top entry
 * from candidatesForT9LeadingPinyinImpl, and the remaining slots come from the letter page of that
 * pinyin starting at engine index 1 or later.
 */
private fun candidatePageForT9LeadingPinyinImpl(
    keys: String,
    leadingPinyin: String,
    offset: Int,
    limit: Int
): PinyinCandidatePage = NativePinyinEngine.locked {
    val lowerLeadingPinyin =
        leadingPinyin.lowercase(Locale.ROOT)
    val leadingKeyLength = t9ConsumedKeyLengthForLeadingPinyin(
        keys,
        lowerLeadingPinyin
    )
    // A closed decoder, an unmatched pinyin or a zero limit returns an empty page that hands back
    // the same offset.
    if (!isOpen || leadingKeyLength == 0 || limit == 0) {
        return@locked PinyinCandidatePage(
            emptyList(),
            0,
            offset,
            false
        )
    }

    val abbreviatedCount = if (leadingKeyLength < lowerLeadingPinyin.length) 1 else 0
    val candidates = ArrayList<PinyinCandidate>(limit)
    if (offset == 0) {
        candidatesForT9LeadingPinyinImpl(keys, lowerLeadingPinyin, 1)
            .firstOrNull()
            ?.let(candidates::add)
    }

    // With limit 1 on page 0, engineLimit is 0; a one-item page is still fetched for the total
    // count, its entries are ignored and the next offset stays at engineOffset.
    val engineOffset = maxOf(1, offset)
    val engineLimit = limit - candidates.size
    val enginePage = candidatePageForPinyinImpl(
        lowerLeadingPinyin,
        engineOffset,
        maxOf(1, engineLimit)
    )
    if (engineLimit > 0) {
        // Only candidates covering the whole leading pinyin as one syllable are kept, rewritten to
        // the key length with NO_ENGINE_INDEX.
        for (candidate in enginePage.candidates) {
            if (
                candidate.consumedSyllableCount == 1 &&
                candidate.consumedPinyinLength == lowerLeadingPinyin.length
            ) {
                candidates.add(
                    PinyinCandidate(
                        candidate.text,
                        leadingKeyLength,
                        NO_ENGINE_INDEX,
                        lowerLeadingPinyin,
                        lowerLeadingPinyin.substring(0, 1),
                        1,
                        abbreviatedCount,
                        candidate.languageCost,
                        candidate.lemmaCount
                    )
                )
            }
        }
    }

    val nextOffset =
        if (engineLimit > 0) enginePage.nextEngineOffset else engineOffset
    PinyinCandidatePage(
        candidates,
        enginePage.totalEngineCandidateCount,
        nextOffset,
        nextOffset < enginePage.totalEngineCandidateCount
    )
}

/**
 * Returns the longest lowercase prefix of [input], shorter than the input and
 * at most [MAX_PINYIN_SIZE] long, that the engine decodes as exactly one
 * syllable covering the whole prefix, or null if there is none.
 */
private fun longestDecodablePinyinPrefix(
    input: String
): String? {
    if (input.length <= 1) return null

    // Tries the longest length first, so the first success is the longest prefix; each attempt
    // resets and replaces the engine's search.
    for (length in minOf(
        input.length - 1,
        MAX_PINYIN_SIZE
    ) downTo 1) {
        val prefix = input.substring(0, length)
        val lowerPrefix = prefix.lowercase(Locale.ROOT)
        val rawPrefix = asciiBytesOrNull(lowerPrefix)
            ?: continue

        NativePinyinEngine.resetSearch()
        val count = NativePinyinEngine.search(rawPrefix)
        val pathStarts = NativePinyinEngine.getSplStartPos()
        val syllableCount = pathStarts.size - 1

        if (
            count > 0 &&
            syllableCount == 1 &&
            pathStarts[1] == rawPrefix.size
        ) {
            return lowerPrefix
        }
    }
    return null
}

/**
 * Collects single-character candidates for every spelling of the leading T9
 * keys and interleaves them by rank, skipping entries already in [seen].
 */
private fun t9LeadingSingleCandidates(
    leadingKeys: String,
    limit: Int,
    seen: MutableSet<String>
): List<PinyinCandidate> {
    if (leadingKeys.isEmpty() || limit == 0) return emptyList()

    val perSpellingResults = ArrayList<List<PinyinCandidate>>()
    // Each spelling matching the keys is searched on its own and used only if it decodes as one
    // syllable spanning every byte.
    for (spelling in t9SpellingsForKeys(leadingKeys)) {
        val raw = asciiBytesOrNull(spelling) ?: continue
        NativePinyinEngine.resetSearch()
        val count = NativePinyinEngine.search(raw)
        val pathStarts = NativePinyinEngine.getSplStartPos()
        if (count == 0L || pathStarts.size - 1 != 1 || pathStarts[1] != raw.size) continue

        val candidates = ArrayList<PinyinCandidate>()
        for (index in 0 until minOf(
            count.toInt(),
            SCAN_LIMIT
        )) {
            if (candidates.size >= limit) break
            val candidate = NativePinyinEngine.getCandidate(index) ?: continue
            if (candidate.text.length != 1) continue
            if (candidate.lemmaCount != 1) continue
            val initial = spelling.substring(0, 1)
            // Counts as abbreviated only when one key was pressed and the spelling is a single
            // letter other than a, e or o.
            val abbreviated = leadingKeys.length == 1 &&
                spelling.length == 1 &&
                initial != "a" &&
                initial != "e" &&
                initial != "o"
            candidates.add(
                PinyinCandidate(
                    candidate.text,
                    leadingKeys.length,
                    NO_ENGINE_INDEX,
                    spelling,
                    initial,
                    1,
                    if (abbreviated) 1 else 0,
                    candidate.languageCost,
                    candidate.lemmaCount
                )
            )
        }
        if (candidates.isNotEmpty()) {
            perSpellingResults.add(candidates)
        }
    }

    // Round-robin by rank: with lists [a1, a2] and [b1] and limit 3, the order is a1, b1, a2.
    val result = ArrayList<PinyinCandidate>(limit)
    var depth = 0
    while (result.size < limit) {
        var wroteAtDepth = false
        for (candidates in perSpellingResults) {
            if (depth >= candidates.size) continue
            val candidate = candidates[depth]
            val key = "${candidate.consumedPinyinLength}:${candidate.text}"
            if (seen.add(key)) {
                result.add(candidate)
                if (result.size >= limit) return result
            }
            // Set even when the candidate was a duplicate, so deeper ranks are still visited; the
            // loop ends once no list reaches the current depth.
            wroteAtDepth = true
        }
        if (!wroteAtDepth) break
        depth++
    }
    return result
}

/**
 * Public entry for an explicit leading pinyin over T9 keys.
 */
fun candidatesForT9WithLeadingPinyin(
    keys: String,
    leadingPinyin: String,
    limit: Int
): List<PinyinCandidate> =
    candidatesForT9LeadingPinyinImpl(keys, leadingPinyin, limit)

/**
 * Public paging over letter pinyin.
 */
fun candidatePageForPinyin(pinyin: String, offset: Int, limit: Int): PinyinCandidatePage =
    candidatePageForPinyinImpl(pinyin, offset, limit)

/**
 * Public paging over T9 keys.
 */
fun candidatePageForT9(keys: String, offset: Int, limit: Int): PinyinCandidatePage =
    candidatePageForT9Impl(keys, offset, limit)

/**
 * Public paging for an explicit leading pinyin over T9 keys.
 */
fun candidatePageForT9WithLeadingPinyin(
    keys: String,
    leadingPinyin: String,
    offset: Int,
    limit: Int
): PinyinCandidatePage =
    candidatePageForT9LeadingPinyinImpl(keys, leadingPinyin, offset, limit)

/**
 * Predicts follow-up text from the end of history, dropping null, empty and repeated predictions
 * and stopping at limit.
 */
fun predictionsForHistory(history: String, limit: Int): List<String> = NativePinyinEngine.locked {
    if (!isOpen || history.isEmpty() || limit == 0) return@locked emptyList()
    // Predict from the last few committed characters only.
    val contextLength = minOf(history.length, MAX_PREDICT_SIZE)
    // A history of 10 characters uses its last 7 (MAX_PREDICT_SIZE) as context; a shorter history
    // is used whole.
    val context = history.substring(history.length - contextLength)
    val predictions = NativePinyinEngine.getPredicts(context) ?: return@locked emptyList()
    val results = ArrayList<String>(minOf(limit, predictions.size))
    val seen = HashSet<String>()
    for (prediction in predictions) {
        if (results.size >= limit) break
        if (!prediction.isNullOrEmpty() && seen.add(prediction)) {
            results.add(prediction)
        }
    }
    results
}

/**
 * Only candidates carrying an engine index are forwarded. The index refers to the engine's current
 * candidate list, which is why decode methods re-run the original search after side lookups.
 */
fun chooseCandidate(candidate: PinyinCandidate) {
    NativePinyinEngine.locked {
        if (isOpen && candidate.engineCandidateIndex != NO_ENGINE_INDEX) {
            NativePinyinEngine.choose(candidate.engineCandidateIndex)
        }
    }
}

fun flushUserDictionary() {
    NativePinyinEngine.locked {
        // Forwards to the engine's flushCache only while the decoder is open.
        if (isOpen) NativePinyinEngine.flushCache()
    }
}

/** Resets the engine's current search. */
fun reset() {
    NativePinyinEngine.locked {
        if (isOpen) NativePinyinEngine.resetSearch()
    }
}

companion object {
    /**
     * Largest cost gap allowed between a multi-lemma alternate sentence and the best one, in the
     * standard letter decode and for T9 sentence 1.
     */
    private const val MAX_ALTERNATE_SENTENCE_COST_GAP = 200.0
    private const val MAX_CORRECTED_SENTENCE_CANDIDATE_COUNT = 3
    private const val MAX_CORRECTED_SENTENCE_COST_GAP = 1500.0
    /**
     * Caps segment length in learned matching, learned lookup prefixes and the leading-prefix
     * search.
     */
    private const val MAX_PINYIN_SIZE = 6
    private const val MAX_PREDICT_SIZE = 7
    private const val MAX_STANDARD_SENTENCE_CANDIDATE_COUNT = 2
    private const val MAX_T9_FULLY_SPELLED_SENTENCE_CANDIDATE_COUNT = 4
    private const val MAX_T9_FULLY_SPELLED_SENTENCE_COST_GAP = 6000.0
    /**
     * Caps how many engine candidate indices a single scan loop reads.
     */
    private const val SCAN_LIMIT = 256

    /**
     * Opens a decoder, or returns null if the native engine cannot be acquired
     * with the given system and user dictionary paths.
     */
    fun create(systemDictionaryPath: String, userDictionaryPath: String): PinyinDecoder? =
        if (NativePinyinEngine.acquire(systemDictionaryPath, userDictionaryPath)) {
            // The decoder starts open and holds one acquire, which close() releases once.
            PinyinDecoder(isOpen = true)
        } else {
            null
        }
}
}

private const val MAX_PINYIN_SIZE_HINT = 6 // Expected characters per syllable for the canonical pinyin buffer
/**
 * Caps learned input and canonical lengths at 40, which keeps positions below the factor 64 used
 * by the state keys.
 */
private const val MAX_SEARCH_STEPS = 40
/**
 * One byte per character, with null as soon as any character is above 0x7F; an empty string gives
 * an empty array.
 */
internal fun asciiBytesOrNull(value: String): ByteArray? {
    val bytes = ByteArray(value.length)
    for (index in value.indices) {
        val character = value[index]
        if (character.code > 0x7f) {
            return null
        }
        bytes[index] = character.code.toByte()
    }
    return bytes
}

/**
 * Folds uppercase ASCII to lowercase, then maps letters onto the phone keypad groups 2 to 9; any
 * other character has no key.
 */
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

/**
 * "zhang" becomes "94264". An empty string is returned as soon as any letter has no key, and
 * callers treat empty as having no key form.
 */
internal fun t9KeysForSpelling(spelling: String): String {
    val keys = StringBuilder(spelling.length)
    for (letter in spelling) {
        keys.append(t9KeyForLetter(letter) ?: return "")
    }
    return keys.toString()
}

/**
 * Joins the spellings of the first spellingIdCount ids with no separators, so ids for "ni" and
 * "hao" give "nihao". Any missing or empty spelling makes the whole result null, and callers pass
 * a count no larger than the array.
 */
internal fun resolveCanonicalPinyin(
    spellingIds: IntArray,
    spellingIdCount: Int,
): String? {
    if (spellingIds.isEmpty() || spellingIdCount == 0) {
        return null
    }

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
 * Fits a candidate's spelling ids onto the typed keys, one syllable at a time, keeping one best
 * state per key position. A syllable may match its full keys, its first key, or the two-key
 * zh/ch/sh initial, and a '1' or apostrophe before a later syllable is skipped and shown as an
 * apostrophe. Keys "641426" with "ni", "hao" give pinyinKey "ni'hao" and consume 6; keys "644"
 * consume 3 with one abbreviation.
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
            initialKey?.takeIf { it != last() }?.let { add(it) }
        }
        val nextStates = mutableListOf<T9PathState>()

        for (state in states) {
            var keyPosition = state.keyPosition
            // A boundary key is skipped only before a later syllable; one before the first
            // syllable blocks every match.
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
                // States reaching the same key position merge; the one with fewer abbreviations
                // wins, and on a tie the earlier one stays.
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

        // When no state can place this syllable, the candidate does not fit the keys and an
        // invalid result is returned.
        if (nextStates.isEmpty()) {
            return resolvedPath
        }
        states = nextStates
    }

    // Picks the state reaching the furthest key, then the one with fewer abbreviations; a boundary
    // key right after the last syllable is consumed and adds a trailing apostrophe.
    for (state in states) {
        val keyPosition = state.keyPosition
        var pinyinKey = state.pinyinKey
        val nextPosition = if (keyPosition < keys.length && isT9Boundary(keys[keyPosition])) {
            pinyinKey += "'"
            keyPosition + 1
        } else {
            keyPosition
        }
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

    // Reached only after every syllable found a match, so the result is valid here and the
    // initials cover every syllable.
    resolvedPath.initials = initials.toString()
    return resolvedPath
}

/**
 * Lists lowercase spellings whose key digits equal keys exactly: full spellings first, then ids
 * below the full range that map to at least one full spelling. The linked set keeps first-seen
 * order and drops repeats.
 */
internal fun t9SpellingsForKeys(keys: String): List<String> {
    val spellings = linkedSetOf<String>()
    val fullStartId = NativePinyinEngine.getFullSplIdStart()
    val fullEndId = fullStartId + NativePinyinEngine.getSpellingNum()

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

    for (spellingId in 1 until fullStartId) {
        if (NativePinyinEngine.half2fullNum(spellingId) <= 0) {
            continue
        }
        appendIfMatched(spellingId)
    }

    return spellings.toList()
}

/**
 * Returns how many leading keys the pinyin covers: all its keys if they prefix keys, 2 for a
 * zh/ch/sh initial, 1 for a matching first key, otherwise 0. "zhang" over "94" gives 2, and "ni"
 * over "6" gives 1.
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
        val abbreviatedKey = keys.substring(0, minOf(2, keys.length))
        val abbreviatedSpellingKey = spellingKeys.substring(0, 2)
        if (abbreviatedKey == abbreviatedSpellingKey) {
            return 2
        }
    }
    return if (keys[0] == spellingKeys[0]) 1 else 0
}

/**
 * Lowercases input and keeps only a-z, or 2-9 in T9 mode, where '1' separators are dropped. Any
 * other character, an empty input, more than 40 characters or nothing left after dropping '1's
 * gives null.
 */
internal fun normalizeLearnedInput(value: String, isT9: Boolean): String? {
    if (value.isEmpty() || value.length > MAX_SEARCH_STEPS) {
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

/**
 * Null for empty, over-long or non a-z text after lowercasing.
 */
internal fun lowercaseAscii(value: String): String? {
    val normalized = value.lowercase(Locale.ROOT)
    if (normalized.isEmpty() || normalized.length > MAX_SEARCH_STEPS) {
        return null
    }
    for (character in normalized) {
        if (character !in 'a'..'z') {
            return null
        }
    }
    return normalized
}

/**
 * Keeps the limit entries that rank first by most segments, then highest score, then alphabetical
 * order, the same order the final lookup list uses.
 */
internal fun trimLearnedLookupPrefixStates(states: HashMap<String, Int>, limit: Int) {
    if (states.size <= limit) {
        return
    }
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
 * Packs a canonical position and a syllable index into one key; the learned-input length caps keep
 * the index below 64.
 */
internal fun canonicalSegmentationStateKey(canonicalPosition: Int, syllableIndex: Int): Long =
    (canonicalPosition.toLong() * 64) + syllableIndex

/**
 * The two key characters T9 input uses between syllables.
 */
private fun isT9Boundary(character: Char): Boolean = character == '1' || character == '\''

/**
 * Packs four values into one key: (2, 1, 2, true) gives ((2 * 64 + 1) * 64 + 2) * 2 + 1 = 16517.
 */
internal fun learnedMatchStateKey(
    canonicalPosition: Int,
    syllableIndex: Int,
    inputPosition: Int,
    hasExpandedSegment: Boolean,
): Long {
    val maxStates = 64L
    return (((canonicalPosition.toLong() * maxStates) + syllableIndex) * maxStates + inputPosition) * 2L +
        if (hasExpandedSegment) 1L else 0L
}
