/*
 * Generates and ranks corrected spellings of a typed string from per-character touch observations,
 * without holding any state between calls. `variants` runs a beam search: at each position a
 * prefix either keeps the typed letter at zero cost or takes a priced alternative, within a
 * substitution count and a total penalty. `pinyinVariants` first adds QWERTY neighbours to the
 * observations and runs that search. It then appends neighbour substitutions ranked by a
 * caller-supplied score, adjacent swaps and medial insertions of the base results, and finally
 * syllables rebuilt by inserting one missing letter. `score` prices one given candidate against
 * the same observations.
 */
package com.brarevan.swords.core.pinyin

import kotlin.math.max

/**
 * 输入纠错候选评分器（无状态，无 I/O）。
 *
 * 基础候选只按总成本、替换个数和文本字典序排序；拼音层可以由调用方传入
 * 整音校验与语言评分，用于补漏字母和邻键替换候选的挑选与排序。
 */
object InputCorrectionEngine {
    /** QWERTY 键盘上每个字母的相邻键。 */
    private val qwertyNeighbors = mapOf(
        'q' to "wa", 'w' to "qeas", 'e' to "wrsd", 'r' to "etdf", 't' to "ryfg", 'y' to "tugh", 'u' to "yihj", 'i' to "uojk", 'o' to "ipkl", 'p' to "ol",
        'a' to "qwsz", 's' to "awedzx", 'd' to "serfxc", 'f' to "drtgcv", 'g' to "ftyhvb", 'h' to "gyujbn", 'j' to "huiknm", 'k' to "jiolm", 'l' to "kop",
        'z' to "asx", 'x' to "zsdc", 'c' to "xdfv", 'v' to "cfgb", 'b' to "vghn", 'n' to "bhjm", 'm' to "njk",
    )

    /**
     * Added to a base variant's penalty for each swap of two neighbouring letters; the
     * substitution count is left unchanged.
     */
    private const val adjacentTranspositionPenalty = 0.68
    /**
     * Used in two ways: added to the base penalty for a medial insertion, and as the whole penalty
     * of a single-letter restoration, which counts one substitution.
     */
    private const val omittedMedialPenalty = 0.72
    /** QWERTY 邻键替换的代价。 */
    private const val keyboardNeighborPenalty = 0.82
    /**
     * Caps restored-letter candidates and is lowered further to maxResults when that is smaller;
     * e.g. maxResults 5 keeps 5.
     */
    private const val omittedLetterVariantLimit = 16
    /**
     * Inserted letters are tried in this order, so the valid restorations at one position come out
     * alphabetically.
     */
    private const val latinLetters = "abcdefghijklmnopqrstuvwxyz"
    /** 单次替换候选按语言评分保留的个数。 */
    private const val languageRankedSingleSubstitutionLimit = 12
    /** 参与第二次替换扩展的父候选个数。 */
    private const val languageRankedSubstitutionParentLimit = 3
    /** 第二次替换时每个父候选保留的个数。 */
    private const val languageRankedSecondSubstitutionPerParentLimit = 2
    /** 第二次替换中按语言评分全局保留的个数。 */
    private const val languageRankedSecondSubstitutionLimit = 4

    /** 综合排序：
     * 1) 总成本（替换代价之和）越小越优；
     * 2) 真实替换个数越少越优；
     * 3) 仍持平时按文本字典序打破，确保结果稳定。 */
    private val preferredComparator = Comparator<InputCorrectionVariant> { left, right ->
        when {
            // A lower penalty sorts first; Double.compareTo gives a total order here.
            left.penalty != right.penalty -> left.penalty.compareTo(right.penalty)
            left.substitutions != right.substitutions -> left.substitutions.compareTo(right.substitutions)
            else -> left.text.compareTo(right.text)
        }
    }

    /** 语言评分排序：评分、成本、文本，最后按原始顺序。 */
    private val scoredRouteComparator = Comparator<ScoredCorrectionVariant> { left, right ->
        when {
            // A lower route score ranks first; scores that reach this comparator are already
            // finite and non-negative.
            left.score != right.score -> left.score.compareTo(right.score)
            left.variant.penalty != right.variant.penalty -> left.variant.penalty.compareTo(right.variant.penalty)
            left.variant.text != right.variant.text -> left.variant.text.compareTo(right.variant.text)
            else -> left.stableOrder.compareTo(right.stableOrder)
        }
    }

    /**
     * Strict boolean form of preferredComparator: a full tie returns false, so an entry already
     * stored in a pool is kept.
     */
    private fun isPreferred(
        left: InputCorrectionVariant,
        right: InputCorrectionVariant,
    ): Boolean = when {
        left.penalty != right.penalty -> left.penalty < right.penalty
        left.substitutions != right.substitutions -> left.substitutions < right.substitutions
        else -> left.text < right.text
    }

    /** 通用输入纠错：给定原始输入与逐字符触点观测，遍历候选组合。
     * 评分维度仅三个：成本、替换个数、text 字典序。**完全不读任何词典**。 */
    fun variants(
        rawInput: String,
        observations: List<InputTouchObservation>,
        maxResults: Int,
        maxSubstitutions: Int,
        maxPenalty: Double,
    ): List<InputCorrectionVariant> {
        // An empty input or a non-positive maxResults yields nothing. A negative maxSubstitutions
        // or maxPenalty also ends empty, because every expansion is then rejected, even keeping
        // the typed letter.
        if (rawInput.isEmpty() || maxResults <= 0) return emptyList()
        val raw = rawInput.lowercase()
        val rawCharacters = raw.toList()
        // Observations that do not line up with the lowercased input are replaced by exact ones,
        // so every index below has an entry.
        val aligned = alignedObservations(rawCharacters, observations)
        // Seeds the beam with one empty prefix; each step extends every surviving prefix by one
        // letter, so final texts have the input's length.
        var states = mutableListOf(InputCorrectionVariant(text = "", penalty = 0.0, substitutions = 0))
        // Beam width kept after each character; e.g. maxResults 3 gives 24 and maxResults 10 gives
        // 40.
        val perCharacterLimit = maxOf(24, maxResults * 4)
        rawCharacters.forEachIndexed { index, rawCharacter ->
            val observation = aligned[index]
            // 超出替换次数或代价上限的扩展直接丢弃；同一文本只保留代价更低的一条。
            val next = linkedMapOf<String, InputCorrectionVariant>()
            states.forEach { state ->
                normalizedAlternatives(rawCharacter, observation).forEach { alternative ->
                    val newSubstitutions = state.substitutions + if (alternative.character == rawCharacter) 0 else 1
                    val newPenalty = state.penalty + alternative.penalty
                    // Both limits are inclusive: a total exactly equal to maxPenalty survives.
                    if (newSubstitutions > maxSubstitutions || newPenalty > maxPenalty) return@forEach
                    val text = state.text + alternative.character
                    val candidate = InputCorrectionVariant(text, newPenalty, newSubstitutions)
                    val current = next[text]
                    // On an equal penalty the prefix reached first keeps the slot, so beam order
                    // decides ties.
                    if (current != null && current.penalty <= candidate.penalty) return@forEach
                    next[text] = candidate
                }
            }
            // Pruning keeps the cheapest prefixes under preferredComparator. A prefix dropped here
            // cannot return, so the result is the best of what the beam kept, not of every
            // combination.
            states = next.values.sortedWith(preferredComparator).take(perCharacterLimit).toMutableList()
        }
        return states.sortedWith(preferredComparator).take(maxResults)
    }

    /** 拼音专用包装：在 `variants` 之上追加：
     *  - 由 [correctionRouteScore] 按语言评分挑选的邻键替换候选；
     *  - 用 [isValidFullPinyin] 验证、补回一个漏打字母后得到的整音，
     *    可由 [restoredPinyinLanguageCost] 按语言代价排序，放在结果末尾；
     *  - 基础候选的相邻字母交换与拼音介音补全变形。 */
    fun pinyinVariants(
        rawInput: String,
        observations: List<InputTouchObservation>,
        maxResults: Int,
        maxSubstitutions: Int,
        maxPenalty: Double,
        isValidFullPinyin: ((String) -> Boolean)? = null,
        restoredPinyinLanguageCost: ((String) -> Double?)? = null,
        correctionRouteScore: ((InputCorrectionVariant) -> Double?)? = null,
    ): List<InputCorrectionVariant> {
        // ≥2 个字母时：把每个观测与 QWERTY 邻键取并集，让邻键替换也能在基础阶段被纠到。
        val enrichedObservations = if (rawInput.length >= 2) {
            // The enriched list is aligned to the lowercased input, which the size check in
            // variantsByAddingNeighborSubstitution relies on.
            observationsEnrichedWithKeyboardNeighbors(rawInput, observations)
        } else {
            observations
        }
        // ≥2 个字母时基础搜索至少保留 10 个结果。
        val baseMaxResults = if (rawInput.length >= 2) maxOf(maxResults, 10) else maxResults
        // E.g. maxResults 3 on a two-letter input asks the search for 10, so the returned list can
        // be longer than maxResults.
        val baseVariants = variants(rawInput, enrichedObservations, baseMaxResults, maxSubstitutions, maxPenalty)
        val results = baseVariants.toMutableList()
        // Every later append goes through this set, so each text appears at most once in the
        // result.
        val seen = baseVariants.mapTo(mutableSetOf()) { it.text }
        val omittedVariants = mutableListOf<InputCorrectionVariant>()
        // 有语言评分时，追加按语言评分挑选的邻键替换候选（最多两次替换）。
        if (correctionRouteScore != null && maxSubstitutions >= 1) {
            val raw = rawInput.lowercase()
            val maxRouteSubs = minOf(maxSubstitutions, 2)
            languageRankedNeighborVariants(
                raw = raw,
                observations = enrichedObservations,
                maxSubstitutions = maxRouteSubs,
                maxPenalty = maxPenalty,
                correctionRouteScore = correctionRouteScore,
            ).forEach { variant ->
                if (seen.add(variant.text)) results += variant
            }
        }
        // 补漏：把"缺 1 个拼音字母"的输入补成合法整音，penalty 等于 omittedMedialPenalty（0.72）。
        if (rawInput.length >= 2 &&
            maxSubstitutions >= 1 &&
            omittedMedialPenalty <= maxPenalty &&
            isValidFullPinyin != null
        ) {
            val raw = rawInput.lowercase()
            val omitted = variantsByRestoringSingleOmittedLetter(raw, isValidFullPinyin)
            // With a cost function, candidates whose cost is null, NaN, infinite or negative are
            // dropped; the rest sort by cost, and restoration order breaks ties.
            val ordered = if (restoredPinyinLanguageCost != null) {
                omitted.mapIndexedNotNull { index, candidate ->
                    val cost = restoredPinyinLanguageCost(candidate)?.takeIf { it.isFinite() && it >= 0.0 }
                    cost?.let { Triple(candidate, it, index) }
                }.sortedWith(compareBy({ it.second }, { it.third })).map { it.first }
            } else {
                omitted
            }
            // 补漏候选数量受限，并在最后附加到结果末尾。
            ordered.take(minOf(omittedLetterVariantLimit, maxResults)).forEach { candidate ->
                if (seen.add(candidate)) omittedVariants += InputCorrectionVariant(candidate, omittedMedialPenalty, 1)
            }
        }
        // Builds one list per base variant, in base order: its swaps first, then its medial
        // insertions. Each adds to the parent's penalty and keeps its substitution count.
        val transposed = baseVariants.map { variant ->
            buildList {
                if (variant.penalty + adjacentTranspositionPenalty <= maxPenalty) {
                    addAll(variantsByTransposingAdjacentCharacters(variant.text)
                        .map { candidate ->
                            InputCorrectionVariant(candidate, variant.penalty + adjacentTranspositionPenalty, variant.substitutions)
                        })
                }
                if (variant.penalty + omittedMedialPenalty <= maxPenalty) {
                    addAll(variantsByRestoringOmittedPinyinMedial(variant.text).map { candidate ->
                        InputCorrectionVariant(candidate, variant.penalty + omittedMedialPenalty, variant.substitutions)
                    })
                }
            }
        }
        // 先放入首个基础候选的全部变形，再按层级轮流从每个基础候选的变形中各取一个，直到达到上限。
        val boundedCount = baseVariants.size + maxResults
        transposed.firstOrNull()?.forEach { variant ->
            if (results.size < boundedCount && seen.add(variant.text)) results += variant
        }
        var level = 0
        while (results.size < boundedCount) {
            var addedAny = false
            for (variants in transposed) {
                if (level >= variants.size) continue
                val variant = variants[level]
                if (seen.add(variant.text)) results += variant
                // This is set even when the text was a duplicate, so a level whose entries were
                // all seen still lets the next level run. The loop ends only when no list reaches
                // the current level.
                addedAny = true
                if (results.size >= boundedCount) break
            }
            if (!addedAny) break
            level++
        }
        // Restorations are appended after the bound and are not counted against it.
        results += omittedVariants
        return results
    }

    private fun languageRankedNeighborVariants(
        raw: String,
        observations: List<InputTouchObservation>,
        maxSubstitutions: Int,
        maxPenalty: Double,
        correctionRouteScore: (InputCorrectionVariant) -> Double?,
    ): List<InputCorrectionVariant> {
        val rawCharacters = raw.toList()
        // A single letter gets no route candidates.
        if (rawCharacters.size < 2) return emptyList()
        // The parent is the typed text at zero cost, so each first hop costs exactly its one
        // alternative's penalty.
        val lowPenaltyBase = InputCorrectionVariant(raw, 0.0, 0)
        // Keeps the 12 best-scored single substitutions; candidates the scorer rejects are
        // dropped.
        val firstHops = languageRanked(
            candidates = variantsByAddingNeighborSubstitution(
                rawCharacters = rawCharacters,
                baseVariant = lowPenaltyBase,
                observations = observations,
                maxPenalty = maxPenalty,
            ),
            limit = languageRankedSingleSubstitutionLimit,
            correctionRouteScore = correctionRouteScore,
        ).map { it.variant }
        if (maxSubstitutions < 2) return firstHops

        val secondHopPoolByText = mutableMapOf<String, InputCorrectionVariant>()
        // Only the three best first hops are expanded. The position a parent already changed is
        // skipped, so each child differs from the input in two places.
        val secondLevel = firstHops.take(languageRankedSubstitutionParentLimit).map { parent ->
            variantsByAddingNeighborSubstitution(
                rawCharacters = rawCharacters,
                baseVariant = parent,
                observations = observations,
                maxPenalty = maxPenalty,
            ).filter { it.substitutions == 2 }.also { variants ->
                variants.forEach { variant ->
                    val current = secondHopPoolByText[variant.text]
                    // The same pair of changes reached from two parents yields one text; the
                    // preferred copy is kept.
                    if (current == null || isPreferred(variant, current)) {
                        secondHopPoolByText[variant.text] = variant
                    }
                }
            }
        }
        // The whole pool is scored and the limit equals its size, so only rejected scores remove
        // entries.
        val rankedSecondHops = languageRanked(
            candidates = secondHopPoolByText.values.toList(),
            limit = secondHopPoolByText.size,
            correctionRouteScore = correctionRouteScore,
        )
        val secondHopPool = rankedSecondHops.associateBy { it.variant.text }
        val selectedSecondLevel = mutableMapOf<String, ScoredCorrectionVariant>()
        // Takes the four best second hops overall. The loop below then adds each parent's two best
        // scored children, so a parent whose children miss the global cut still contributes.
        // Keying by text avoids duplicates.
        rankedSecondHops.take(languageRankedSecondSubstitutionLimit).forEach {
            selectedSecondLevel[it.variant.text] = it
        }
        secondLevel.forEach { group ->
            group
                .mapNotNull { variant -> secondHopPool[variant.text] }
                .sortedWith(scoredRouteComparator)
                .take(languageRankedSecondSubstitutionPerParentLimit)
                .forEach { selectedSecondLevel[it.variant.text] = it }
        }
        val second = selectedSecondLevel.values
            .sortedWith(scoredRouteComparator)
            .map { it.variant }
        // Single substitutions come first in score order, then the selected doubles in score
        // order.
        return firstHops + second
    }

    private fun variantsByAddingNeighborSubstitution(
        rawCharacters: List<Char>,
        baseVariant: InputCorrectionVariant,
        observations: List<InputTouchObservation>,
        maxPenalty: Double,
    ): List<InputCorrectionVariant> {
        val characters = baseVariant.text.toList()
        // Only texts of the input's length with one observation per character are expanded.
        if (characters.size != rawCharacters.size || observations.size != rawCharacters.size) return emptyList()
        return buildList {
            rawCharacters.indices.forEach { index ->
                if (characters[index] != rawCharacters[index]) return@forEach
                normalizedAlternatives(rawCharacters[index], observations[index]).forEach { alternative ->
                    if (alternative.character == rawCharacters[index]) return@forEach
                    val nextPenalty = baseVariant.penalty + alternative.penalty
                    if (nextPenalty > maxPenalty) return@forEach
                    val nextCharacters = characters.toMutableList()
                    nextCharacters[index] = alternative.character
                    add(InputCorrectionVariant(
                        text = nextCharacters.joinToString(""),
                        penalty = nextPenalty,
                        substitutions = baseVariant.substitutions + 1,
                    ))
                }
            }
        }
    }

    /**
     * Each candidate's index in the input list is stored as stableOrder, the last tie-breaker.
     */
    private fun languageRanked(
        candidates: List<InputCorrectionVariant>,
        limit: Int,
        correctionRouteScore: (InputCorrectionVariant) -> Double?,
    ): List<ScoredCorrectionVariant> = candidates.mapIndexedNotNull { index, candidate ->
        correctionRouteScore(candidate)
            ?.takeIf { it.isFinite() && it >= 0.0 }
            ?.let { ScoredCorrectionVariant(candidate, it, index) }
    }.sortedWith(scoredRouteComparator).take(limit)

    private fun variantsByRestoringSingleOmittedLetter(
        text: String,
        isValidFullPinyin: (String) -> Boolean,
    ): List<String> {
        val characters = text.toMutableList()
        if (characters.isEmpty()) return emptyList()
        // Tries all 26 letters at every gap, including both ends; for n letters that is (n + 1) ×
        // 26 calls to isValidFullPinyin.
        val insertionGroups = (0..characters.size).map { insertionIndex ->
            latinLetters.mapNotNull { letter ->
                val next = characters.toMutableList().apply { add(insertionIndex, letter) }
                    .joinToString("")
                next.takeIf(isValidFullPinyin)
            }
        }
        // Interleaves the gaps: round 0 takes the first valid text of each gap in gap order, round
        // 1 the second, and so on. E.g. groups [a1, a2], [], [c1] give a1, c1, a2.
        return buildList {
            var distance = 0
            while (true) {
                var addedAtDistance = false
                insertionGroups.forEach { group ->
                    val candidate = group.getOrNull(distance) ?: return@forEach
                    addedAtDistance = true
                    // Inserting a letter next to an equal letter gives the same text from two
                    // gaps, and only the first is kept. The round still counts as productive, so
                    // iteration continues.
                    if (candidate !in this) add(candidate)
                }
                if (!addedAtDistance) break
                distance++
            }
        }
    }

    private fun variantsByTransposingAdjacentCharacters(text: String): List<String> {
        val characters = text.toMutableList()
        if (characters.size < 2) return emptyList()
        val variants = mutableListOf<String>()
        for (index in 0 until characters.lastIndex) {
            // Swapping equal neighbours would reproduce the text, so those pairs are skipped; e.g.
            // 'ian' gives 'ain' and 'ina'.
            if (characters[index] == characters[index + 1]) continue
            val next = characters.toMutableList()
            val current = next[index]
            next[index] = next[index + 1]
            next[index + 1] = current
            variants += next.joinToString("")
        }
        return variants
    }

    /**
     * Returns null when the lengths differ; otherwise it sums a cost over the mismatched
     * positions.
     */
    fun score(
        candidate: String,
        rawInput: String,
        observations: List<InputTouchObservation>,
        fallbackSubstitutionPenalty: Double = 1.35,
    ): InputCorrectionVariant? {
        val raw = rawInput.lowercase()
        val rawCharacters = raw.toList()
        val candidateCharacters = candidate.lowercase().toList()
        if (rawCharacters.size != candidateCharacters.size) return null
        val aligned = alignedObservations(rawCharacters, observations)
        var penalty = 0.0
        var substitutions = 0
        rawCharacters.indices.forEach { index ->
            val rawCharacter = rawCharacters[index]
            val candidateCharacter = candidateCharacters[index]
            if (candidateCharacter == rawCharacter) return@forEach
            substitutions += 1
            // The cost is that of the matching alternative among the eight kept for the position.
            // If none matches, fallbackSubstitutionPenalty is used; e.g. two unmatched letters
            // cost 2.7 by default.
            penalty += normalizedAlternatives(rawCharacter, aligned[index])
                .firstOrNull { it.character == candidateCharacter }
                ?.penalty ?: fallbackSubstitutionPenalty
        }
        return InputCorrectionVariant(candidate.lowercase(), penalty, substitutions)
    }

    private fun alignedObservations(
        rawCharacters: List<Char>,
        observations: List<InputTouchObservation>,
    ): List<InputTouchObservation> {
        // A count mismatch discards all observations rather than attempting a partial alignment.
        if (observations.size != rawCharacters.size) {
            return rawCharacters.map { InputTouchObservation.exact(it) }
        }
        // The comparison uses the lowercased input, so an observation recorded with an uppercase
        // rawCharacter is replaced by an exact one.
        return rawCharacters.zip(observations).map { (rawCharacter, observation) ->
            if (observation.rawCharacter == rawCharacter) observation else InputTouchObservation.exact(rawCharacter)
        }
    }

    private fun variantsByRestoringOmittedPinyinMedial(text: String): List<String> {
        val characters = text.toList()
        if (characters.size < 2) return emptyList()
        val variants = mutableListOf<String>()
        // Each matching pair yields its own variant with a single insertion, so one text can
        // produce several.
        for (index in 0 until characters.lastIndex) {
            val first = characters[index]
            val second = characters[index + 1]
            // Inserts i after j, q or x before a or e, and u after d, t, n, l, g, k, h, z, c, s or
            // r before o; e.g. 'jan' gives 'jian' and 'zho' gives 'zhuo'.
            val insertion = when {
                first in "jqx" && second in "ae" -> 'i'
                first in "dtnlgkhzcsr" && second == 'o' -> 'u'
                else -> null
            } ?: continue
            val next = characters.toMutableList()
            next.add(index + 1, insertion)
            variants += next.joinToString("")
        }
        return variants
    }

    /** 把 rawInput 每个字符对应的 [InputTouchObservation] 与该字母的 QWERTY 邻键
     * 合并为一个 alternatives 集合。
     *
     * 邻键代价取 [keyboardNeighborPenalty]；原观测中已有更低代价的字母保持原代价。
     * 结果按代价、字母排序。 */
    private fun observationsEnrichedWithKeyboardNeighbors(
        rawInput: String,
        observations: List<InputTouchObservation>,
    ): List<InputTouchObservation> {
        val raw = rawInput.lowercase()
        val rawCharacters = raw.toList()
        val aligned = alignedObservations(rawCharacters, observations)
        return rawCharacters.zip(aligned).map { (rawCharacter, observation) ->
            val merged = mutableMapOf<Char, Double>()
            // The typed letter stays at zero, because later penalties are clamped to at least zero
            // and minOf keeps the lower value.
            merged[rawCharacter] = 0.0
            // 合并原观测中的英文字母候选，同一字母取较低代价。
            observation.alternatives.forEach { alt ->
                val ch = alt.character.lowercaseChar()
                if (!ch.isAsciiEnglishLetter()) return@forEach
                val penalty = max(0.0, alt.penalty)
                merged[ch] = minOf(merged[ch] ?: penalty, penalty)
            }
            // 再追加 QWERTY 邻键。
            qwertyNeighbors[rawCharacter].orEmpty().forEach { neighbor ->
                val current = merged[neighbor]
                // E.g. for 's', the neighbours a, w, e, d, z and x get 0.82 unless the touch data
                // already priced them lower.
                if (current == null || keyboardNeighborPenalty < current) {
                    merged[neighbor] = keyboardNeighborPenalty
                }
            }
            InputTouchObservation(
                rawCharacter = rawCharacter,
                alternatives = merged.entries
                    .map { InputTouchAlternative(it.key, it.value) }
                    .sortedWith(compareBy(InputTouchAlternative::penalty, InputTouchAlternative::character)),
            )
        }
    }

    /** 原始字符代价为 0，其余英文字母候选取最低代价，按代价、字母排序后最多保留 8 个。 */
    private fun normalizedAlternatives(
        rawCharacter: Char,
        observation: InputTouchObservation,
    ): List<InputTouchAlternative> {
        val merged = mutableMapOf<Char, Double>()
        merged[rawCharacter] = 0.0
        observation.alternatives.forEach { alternative ->
            val character = alternative.character.lowercaseChar()
            if (!character.isAsciiEnglishLetter()) return@forEach
            val penalty = max(0.0, alternative.penalty)
            merged[character] = minOf(merged[character] ?: penalty, penalty)
        }
        // Ties in penalty break by letter, so the cut to eight is deterministic. For an enriched
        // 's' with no touch data, that is the typed letter plus six neighbours at 0.82.
        return merged.entries
            .map { InputTouchAlternative(it.key, it.value) }
            .sortedWith(compareBy(InputTouchAlternative::penalty, InputTouchAlternative::character))
            .take(8)
    }

    private fun Char.isAsciiEnglishLetter(): Boolean = this in 'a'..'z' || this in 'A'..'Z'

    /**
     * Pairs a variant with its route score and its index in the scored list; the index is the
     * final tie-breaker.
     */
    private data class ScoredCorrectionVariant(
        val variant: InputCorrectionVariant,
        val score: Double,
        val stableOrder: Int,
    )
}
