/*
 * Stores what a user picks in a pinyin input method in a SQLite database and ranks those picks for
 * later lookups. It keeps three kinds of record: the text chosen for each typed key, the texts
 * passed over, and which next word followed a given context. The companion's open() builds the
 * store, runs setup() to create or migrate three tables, then trims them. After that, the record*
 * methods write counts inside transactions, and registerLearningWrite() checks the size caps once
 * enough writes have built up. Reads go through preferenceRows(), which scores each row from
 * recency, selection count and decayed skips. rankedPreferences() then orders the rows and mixes
 * in a few non-positive ones. Provisional selections are applied at once but journaled with a
 * snapshot of the prior row, so confirm keeps them while discard or reject undoes them.
 */
package com.brarevan.swords.core.pinyin

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import java.util.Locale
import kotlin.math.log2
import kotlin.math.pow

/**
 * Owns the database handle until close(). The constructor is private, so every instance comes from
 * open(), which has already run setup() successfully.
 */
class AdaptiveLexiconStore private constructor(
    private val database: SQLiteDatabase
) : AutoCloseable {
    /**
     * Row cap for learned_candidates. trimIfNeeded() passes the overflow (for example 50,120 rows
     * gives 120) as a LIMIT on reading groups, not single rows, so one group can remove several
     * alias rows.
     */
    private val maximumRowCount = 50_000
    /**
     * Row cap for learned_transitions. Those rows are trimmed one by one, so an overflow of 30
     * deletes exactly 30 rows.
     */
    private val maximumTransitionRowCount = 20_000
    /**
     * Number of learning writes counted before a trim check. The counter is reset only after a
     * successful trim.
     */
    private val cleanupInterval = 100

    // Provisional journal entries expire after one week.
    private val provisionalJournalLifetime = 7 * 24 * 60 * 60.0

    companion object {
        /**
         * One row per (input_key, text). The same text is stored under several input_key aliases
         * (typed key, full pinyin, initials and their keypad digits), and all of those rows share
         * pinyin_key and initials. segmented_selection_count and cross_composition_selection_count
         * are parts of selection_count. last_used holds fractional epoch seconds.
         */
        private const val CREATE_LEARNED_CANDIDATES = """
            CREATE TABLE IF NOT EXISTS learned_candidates (
                input_key TEXT NOT NULL,
                text TEXT NOT NULL,
                pinyin_key TEXT NOT NULL,
                initials TEXT NOT NULL,
                selection_count INTEGER NOT NULL DEFAULT 0,
                skipped_count INTEGER NOT NULL DEFAULT 0,
                segmented_selection_count INTEGER NOT NULL DEFAULT 0,
                cross_composition_selection_count INTEGER NOT NULL DEFAULT 0,
                last_used REAL NOT NULL,
                PRIMARY KEY (input_key, text)
            );
        """

        /**
         * Serves both the equality lookup in SELECT_PREFERENCES_EXACT and the range scan in
         * SELECT_PREFERENCES_PREFIX.
         */
        private const val CREATE_LEARNED_CANDIDATES_INDEX =
            "CREATE INDEX IF NOT EXISTS learned_candidates_key ON learned_candidates(input_key, last_used DESC);"

        /**
         * context_key holds at most the last 48 characters of the preceding text, and next_text at
         * most 24 characters, as set by normalizedContextKey() and normalizedPredictionText().
         */
        private const val CREATE_LEARNED_TRANSITIONS = """
            CREATE TABLE IF NOT EXISTS learned_transitions (
                context_key TEXT NOT NULL,
                next_text TEXT NOT NULL,
                selection_count INTEGER NOT NULL DEFAULT 0,
                skipped_count INTEGER NOT NULL DEFAULT 0,
                last_used REAL NOT NULL,
                PRIMARY KEY (context_key, next_text)
            );
        """

        private const val CREATE_LEARNED_TRANSITIONS_INDEX =
            "CREATE INDEX IF NOT EXISTS learned_transitions_key ON learned_transitions(context_key, last_used DESC);"

        /**
         * Journal of provisional writes, with one row per alias key per event. The previous_*
         * columns are NULL when the candidate row did not exist before the event. That tells
         * rollback to delete the row instead of restoring it.
         */
        private const val CREATE_PROVISIONAL = """
            CREATE TABLE IF NOT EXISTS provisional_segmented_selections (
                event_id TEXT NOT NULL,
                input_key TEXT NOT NULL,
                text TEXT NOT NULL,
                pinyin_key TEXT NOT NULL,
                initials TEXT NOT NULL,
                previous_pinyin_key TEXT,
                previous_initials TEXT,
                previous_last_used REAL,
                segmented_selection_delta INTEGER NOT NULL DEFAULT 0,
                cross_composition_selection_delta INTEGER NOT NULL DEFAULT 0,
                applied_at REAL NOT NULL,
                PRIMARY KEY (event_id, input_key)
            );
        """

        private const val SELECT_PREFERENCES_EXACT =
            "SELECT input_key, text, pinyin_key, initials, selection_count, skipped_count, segmented_selection_count, cross_composition_selection_count, last_used FROM learned_candidates WHERE input_key = ?;"

        /**
         * The upper bound is the key plus '{', which sorts directly after 'z'. Since normalized
         * keys hold only a–z and 0–9, "ni" matches "ni", "nihao" and "ni9" but not "nj".
         */
        private const val SELECT_PREFERENCES_PREFIX =
            "SELECT input_key, text, pinyin_key, initials, selection_count, skipped_count, segmented_selection_count, cross_composition_selection_count, last_used FROM learned_candidates WHERE input_key >= ? AND input_key < ?;"

        private const val SELECT_NEXT_WORD =
            "SELECT next_text, selection_count, skipped_count, last_used FROM learned_transitions WHERE context_key = ?;"

        /**
         * A new row starts at one selection. An existing row gains a selection and has one skip
         * forgiven, floored at zero. pinyin_key and initials are overwritten with the latest
         * values.
         */
        private const val UPSERT_SELECTION = """
            INSERT INTO learned_candidates (
                input_key, text, pinyin_key, initials, selection_count, skipped_count,
                segmented_selection_count, cross_composition_selection_count, last_used
            ) VALUES (?, ?, ?, ?, 1, 0, ?, ?, ?)
            ON CONFLICT(input_key, text) DO UPDATE SET
                pinyin_key = excluded.pinyin_key,
                initials = excluded.initials,
                selection_count = selection_count + 1,
                skipped_count = MAX(skipped_count - 1, 0),
                segmented_selection_count = segmented_selection_count + excluded.segmented_selection_count,
                cross_composition_selection_count = cross_composition_selection_count + excluded.cross_composition_selection_count,
                last_used = excluded.last_used;
        """

        /**
         * A new row starts with zero selections and one skip, with both subset counts at their
         * default of zero. An existing row only gains a skip; its selections are left unchanged.
         */
        private const val UPSERT_REJECTION = """
            INSERT INTO learned_candidates (
                input_key, text, pinyin_key, initials, selection_count, skipped_count, last_used
            ) VALUES (?, ?, ?, ?, 0, 1, ?)
            ON CONFLICT(input_key, text) DO UPDATE SET
                pinyin_key = excluded.pinyin_key,
                initials = excluded.initials,
                skipped_count = skipped_count + 1,
                last_used = excluded.last_used;
        """

        /**
         * Touches only rows that already exist, so a skipped text that was never learned under
         * this key creates nothing.
         */
        private const val MARK_SKIPPED =
            "UPDATE learned_candidates SET skipped_count = skipped_count + 1 WHERE input_key = ? AND text = ?;"

        /**
         * Unlike UPSERT_SELECTION, a repeat selection here leaves skipped_count unchanged.
         */
        private const val UPSERT_NEXT_WORD = """
            INSERT INTO learned_transitions (
                context_key, next_text, selection_count, skipped_count, last_used
            ) VALUES (?, ?, 1, 0, ?)
            ON CONFLICT(context_key, next_text) DO UPDATE SET
                selection_count = selection_count + 1,
                last_used = excluded.last_used;
        """

        private const val MARK_SKIPPED_NEXT_WORD =
            "UPDATE learned_transitions SET skipped_count = skipped_count + 1 WHERE context_key = ? AND next_text = ?;"

        private const val INSERT_PROVISIONAL = """
            INSERT INTO provisional_segmented_selections (
                event_id, input_key, text, pinyin_key, initials,
                previous_pinyin_key, previous_initials, previous_last_used,
                segmented_selection_delta, cross_composition_selection_delta, applied_at
            ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);
        """

        private const val SELECT_PROVISIONAL_ROWS =
            "SELECT input_key, text, pinyin_key, initials, previous_pinyin_key, previous_initials, previous_last_used, segmented_selection_delta, cross_composition_selection_delta, applied_at FROM provisional_segmented_selections WHERE event_id = ?;"

        /**
         * Differs from UPSERT_SELECTION only in leaving skipped_count alone. Rollback therefore
         * only has to undo the selection counts and restore pinyin_key, initials and last_used.
         */
        private const val UPSERT_PROVISIONAL = """
            INSERT INTO learned_candidates (
                input_key, text, pinyin_key, initials, selection_count, skipped_count,
                segmented_selection_count, cross_composition_selection_count, last_used
            ) VALUES (?, ?, ?, ?, 1, 0, ?, ?, ?)
            ON CONFLICT(input_key, text) DO UPDATE SET
                pinyin_key = excluded.pinyin_key,
                initials = excluded.initials,
                selection_count = selection_count + 1,
                segmented_selection_count = segmented_selection_count + excluded.segmented_selection_count,
                cross_composition_selection_count = cross_composition_selection_count + excluded.cross_composition_selection_count,
                last_used = excluded.last_used;
        """

        /**
         * Matches only while last_used still equals the provisional write's applied_at. If the row
         * has been used again since, the restore does nothing and the newer use is kept.
         */
        private const val RESTORE_SELECTION = """
            UPDATE learned_candidates
            SET pinyin_key = ?, initials = ?, last_used = ?
            WHERE input_key = ? AND text = ? AND last_used = ?;
        """

        /**
         * Deletes a row that the provisional write created, but only when the decrement has
         * brought every count to zero and last_used still equals applied_at. Any later selection
         * or skip keeps the row.
         */
        private const val DELETE_EMPTY_SELECTION = """
            DELETE FROM learned_candidates
            WHERE input_key = ? AND text = ?
              AND selection_count = 0
              AND skipped_count = 0
              AND segmented_selection_count = 0
              AND cross_composition_selection_count = 0
              AND last_used = ?;
        """

        /**
         * Each count is floored at zero, so rolling back a row that trimming or removeAll() has
         * already reset cannot go negative.
         */
        private const val DECREMENT_SELECTION = """
            UPDATE learned_candidates
            SET selection_count = MAX(selection_count - 1, 0),
                segmented_selection_count = MAX(segmented_selection_count - ?, 0),
                cross_composition_selection_count = MAX(cross_composition_selection_count - ?, 0)
            WHERE input_key = ? AND text = ?;
        """

        private const val DELETE_PROVISIONAL =
            "DELETE FROM provisional_segmented_selections WHERE event_id = ?;"

        private const val DELETE_EXPIRED_PROVISIONAL =
            "DELETE FROM provisional_segmented_selections WHERE applied_at < ?;"

        /**
         * Groups rows by (text, pinyin_key, initials), which collects all alias rows of one
         * learned reading. Groups with a journaled provisional row for the same reading are left
         * out. Of the rest, it takes the ? groups with the lowest summed selections minus skips,
         * oldest last use first, and deletes their rows. Rows whose exact (input_key, text) still
         * has a provisional entry are also kept. So the number of rows removed can be larger or
         * smaller than the bound limit.
         */
        private const val TRIM_CANDIDATES = """
            DELETE FROM learned_candidates
            WHERE EXISTS (
                SELECT 1 FROM (
                    SELECT candidate.text, candidate.pinyin_key, candidate.initials
                    FROM learned_candidates AS candidate
                    WHERE NOT EXISTS (
                        SELECT 1 FROM provisional_segmented_selections AS provisional
                        WHERE provisional.text = candidate.text
                          AND provisional.pinyin_key = candidate.pinyin_key
                          AND provisional.initials = candidate.initials
                    )
                    GROUP BY candidate.text, candidate.pinyin_key, candidate.initials
                    ORDER BY SUM(candidate.selection_count - candidate.skipped_count) ASC,
                             MAX(candidate.last_used) ASC
                    LIMIT ?
                ) AS victim
                WHERE victim.text = learned_candidates.text
                  AND victim.pinyin_key = learned_candidates.pinyin_key
                  AND victim.initials = learned_candidates.initials
            )
            AND NOT EXISTS (
                SELECT 1 FROM provisional_segmented_selections AS provisional
                WHERE provisional.input_key = learned_candidates.input_key
                  AND provisional.text = learned_candidates.text
            );
        """

        /**
         * Ranks single rows by net selections, with the oldest first on ties, and deletes the
         * bottom ? rows by rowid.
         */
        private const val TRIM_TRANSITIONS = """
            DELETE FROM learned_transitions
            WHERE rowid IN (
                SELECT rowid FROM learned_transitions
                ORDER BY (selection_count - skipped_count) ASC, last_used ASC
                LIMIT ?
            );
        """

        /**
         * Returns null when the file cannot be opened, or when setup() fails; in the second case
         * the handle is closed first. The result of trimIfNeeded() is ignored, so a failed trim
         * still yields a working store.
         */
        fun open(databasePath: String): AdaptiveLexiconStore? {
            val database = runCatching {
                SQLiteDatabase.openDatabase(
                    databasePath,
                    null,
                    SQLiteDatabase.OPEN_READWRITE or SQLiteDatabase.CREATE_IF_NECESSARY
                )
            }.getOrNull() ?: return null
            val store = AdaptiveLexiconStore(database)
            if (!store.setup()) {
                database.close()
                return null
            }
            store.trimIfNeeded()
            return store
        }

        /**
         * Lowercases with the root locale and keeps only ASCII letters and digits, for example "Ni
         * Hao'" becomes "nihao". Digits survive, so keypad input stays usable as a key.
         */
        fun normalizedKey(value: String): String =
            buildString {
                for (character in value.lowercase(Locale.ROOT)) {
                    if (character in 'a'..'z' || character in '0'..'9') append(character)
                }
            }

        // Maps letters to phone keypad digits; any other character yields an empty key.
        fun t9Key(value: String): String = buildString {
            // The `return ""` inside the inline buildString exits t9Key itself. One digit or
            // symbol therefore empties the whole result, while "nihao" maps to "64426".
            for (character in value) {
                append(when (character) {
                    in 'a'..'c' -> '2'
                    in 'd'..'f' -> '3'
                    in 'g'..'i' -> '4'
                    in 'j'..'l' -> '5'
                    in 'm'..'o' -> '6'
                    in 'p'..'s' -> '7'
                    in 't'..'v' -> '8'
                    in 'w'..'z' -> '9'
                    else -> return ""
                })
            }
        }

        /**
         * Only the first character, for example "nihao" gives "n". It is used when the caller
         * supplied no initials.
         */
        private fun initials(compactPinyin: String): String =
            compactPinyin.firstOrNull()?.toString().orEmpty()
    }

    /**
     * Kept in memory only, so each opened store starts counting from zero.
     */
    private var writesSinceCleanup = 0

    /**
     * The order matters. CREATE TABLE IF NOT EXISTS leaves an existing table as it is, so
     * ensureColumn() then adds any count column that learned_candidates lacks, and the index comes
     * after. The last step purges expired journal rows. Any false aborts open().
     */
    private fun setup(): Boolean {
        // Write-ahead logging is optional; failure to enable it is ignored.
        runCatching { database.enableWriteAheadLogging() }
        if (!execute("PRAGMA synchronous=NORMAL;")) return false
        if (queryLong("PRAGMA busy_timeout=250;") == null) return false
        if (!execute(CREATE_LEARNED_CANDIDATES)) return false
        if (!ensureColumn("learned_candidates", "segmented_selection_count", "ALTER TABLE learned_candidates ADD COLUMN segmented_selection_count INTEGER NOT NULL DEFAULT 0;")) return false
        if (!ensureColumn("learned_candidates", "cross_composition_selection_count", "ALTER TABLE learned_candidates ADD COLUMN cross_composition_selection_count INTEGER NOT NULL DEFAULT 0;")) return false
        if (!execute(CREATE_LEARNED_CANDIDATES_INDEX)) return false
        if (!execute(CREATE_LEARNED_TRANSITIONS)) return false
        if (!execute(CREATE_LEARNED_TRANSITIONS_INDEX)) return false
        if (!execute(CREATE_PROVISIONAL)) return false
        if (!ensureProvisionalSelectionKindColumns()) return false
        return closeExpiredProvisionalSegmentedSelections()
    }

    /**
     * Exact lookup: only rows whose input_key equals the normalized input, scored and ordered by
     * rankedPreferences().
     */
    fun preferences(input: String, limit: Int = 48): List<Preference> {
        val key = normalizedKey(input)
        // An empty key is never valid.
        if (key.isEmpty() || limit <= 0) return emptyList()
        return rankedPreferences(preferenceRows(SELECT_PREFERENCES_EXACT, arrayOf(key)), limit)
    }

    /**
     * Returns the exact-key rows plus at most four completions. Completions come from keys that
     * extend the input and, optionally, from extra alias prefixes accepted by
     * additionalCanonicalMatch. Each completion is penalized for its extra length.
     */
    fun preferencesCompleting(
        input: String,
        minimumPrefixLength: Int = 2,
        limit: Int = 48,
        additionalLookupPrefixes: List<String> = emptyList(),
        additionalCanonicalMatch: ((pinyinKey: String, initials: String) -> Boolean)? = null
    ): List<Preference> {
        val key = normalizedKey(input)
        if (key.isEmpty() || limit <= 0) return emptyList()
        // Checked after normalization, so a key is treated as keypad input only when every
        // remaining character is a digit.
        val isT9Key = key.all { it in '0'..'9' }
        // Digit-only (T9) keys need a longer prefix before completion is attempted.
        val effectiveFloor = if (isT9Key) maxOf(minimumPrefixLength, 3) else maxOf(minimumPrefixLength, 2)
        // Keys below the floor get exact lookup only. With the default minimum of 2, a keypad key
        // "64" meets a floor of 3 and so returns plain preferences().
        if (key.length < effectiveFloor) return preferences(key, limit)
        val rows = preferenceRows(SELECT_PREFERENCES_PREFIX, arrayOf(key, "$key{")).toMutableList()
        // Also look up rows under the additional prefixes.
        if (key.length >= 4 && additionalCanonicalMatch != null) {
            // Alias prefixes are normalized and deduplicated, then any shorter than 2 or equal to
            // the key are dropped, and the rest are sorted. This happens only for keys of 4 or
            // more characters with a matcher present, because rows from these prefixes are kept
            // only when the matcher accepts them.
            val aliasPrefixes = additionalLookupPrefixes
                .map(::normalizedKey)
                .toSet()
                .filter { it.length >= 2 && it != key }
                .sorted()
            for (aliasPrefix in aliasPrefixes) {
                rows += preferenceRows(
                    SELECT_PREFERENCES_PREFIX,
                    arrayOf(aliasPrefix, "$aliasPrefix{")
                )
            }
        }
        // Both maps are keyed by text, so each text keeps one entry across all its alias rows. For
        // exact rows, the last one read for a text wins.
        val exactRows = mutableMapOf<String, PreferenceRow>()
        val fuzzyRows = mutableMapOf<String, PreferenceRow>()
        for (row in rows) {
            val preference = row.preference
            if (preference.matchedInputKey == key) {
                exactRows[preference.text] = row
                continue
            }
            val prefixMatch = preference.matchedInputKey.startsWith(key)
            // The matcher is consulted only for rows that do not already extend the key, which in
            // practice means rows fetched through the alias prefixes.
            val canonicalMatch = !prefixMatch &&
                additionalCanonicalMatch?.invoke(preference.pinyinKey, preference.initials) == true
            if (
                (prefixMatch || canonicalMatch) &&
                preference.score > 0 &&
                preference.qualifiesForImmediateRecall &&
                // Only rows stored under a canonical alias of their own reading qualify.
                isCanonicalLearningAlias(
                    preference.matchedInputKey,
                    preference.pinyinKey,
                    preference.initials
                )
            ) {
                // Each key beyond the typed query costs a penalty, up to a cap.
                val compatibilityKey = if (canonicalMatch) {
                    // For canonical matches, the length compared is the reading's own key, in
                    // digits when the query is keypad input. For example, a "nihao" reading
                    // matched from query "nih" is 2 characters longer, costing 24 points.
                    val canonical = preference.pinyinKey
                    if (isT9Key) t9Key(canonical) else normalizedKey(canonical)
                } else {
                    preference.matchedInputKey
                }
                // For example, typed "nih" (3) against stored "nihao" (5) gives 12 × 2 = 24, so a
                // score of 300 becomes 276. The 120 cap is reached at 10 extra characters.
                val compatibilityPenalty = (
                    12.0 * maxOf(0, compatibilityKey.length - key.length)
                ).coerceAtMost(120.0)
                val adjustedScore = preference.score - compatibilityPenalty
                // Completions pushed to zero or below are dropped entirely, instead of being kept
                // as non-positive rows the way exact matches are.
                if (adjustedScore <= 0) continue
                val adjustedRow = PreferenceRow(
                    Preference(
                        preference.text,
                        preference.pinyinKey,
                        preference.initials,
                        preference.matchedInputKey,
                        adjustedScore,
                        preference.selectionCount,
                        preference.segmentedSelectionCount,
                        preference.crossCompositionSelectionCount
                    ),
                    row.lastUsed
                )
                // Keeps the better of two rows for the same text by preferredRowComparator: higher
                // adjusted score, then more recent use.
                val current = fuzzyRows[preference.text]
                if (current == null || isPreferredPreferenceRow(adjustedRow, current)) {
                    fuzzyRows[preference.text] = adjustedRow
                }
            }
        }
        // Exact matches take precedence over completions of the same text.
        exactRows.keys.forEach(fuzzyRows::remove)
        // The completions are capped after deduplication, at four or at the limit if that is
        // smaller. rankedPreferences() then orders them together with the exact rows.
        val completingRows = fuzzyRows.values
            .sortedWith(preferredRowComparator)
            .take(minOf(4, limit))
        return rankedPreferences(exactRows.values.toList() + completingRows, limit)
    }

    /**
     * contextKey names the context that gave this text its best score.
     */
    data class NextWordPreference(
        val text: String,
        val contextKey: String,
        val score: Double
    )

    /**
     * Each context key is queried separately, and each text keeps its highest score across
     * contexts. The list order matters because an earlier position earns a larger context bonus.
     */
    fun nextWordPreferences(contextKeys: List<String>, limit: Int = 48): List<NextWordPreference> {
        val result = mutableMapOf<String, NextWordPreference>()
        val now = nowSeconds()
        for ((position, rawContext) in contextKeys.withIndex()) {
            val context = normalizedContextKey(rawContext)
            if (context.isEmpty()) continue
            // A failed query for one context is ignored.
            runCatching {
                database.rawQuery(SELECT_NEXT_WORD, arrayOf(context)).use { cursor ->
                    while (cursor.moveToNext()) {
                        val text = cursor.getString(0)
                        val selectionCount = maxOf(0, cursor.getInt(1))
                        val skippedCount = maxOf(0, cursor.getInt(2))
                        val ageDays = maxOf(0.0, now - cursor.getDouble(3)) / 86_400.0
                        // Recency starts at 500 and halves every 90 days. Frequency is 220 ×
                        // log2(selections + 1), so 1 selection gives 220 and 3 give 440.
                        val recentness = 500.0 * 0.5.pow(ageDays / 90.0)
                        val frequency = 220.0 * log2((selectionCount + 1).toDouble())
                        // Earlier context keys get a larger bonus.
                        val contextDistance = maxOf(0, contextKeys.size - position - 1)
                        // With 3 context keys, position 0 gets distance 2 and a bonus of 320,
                        // while the last key gets 0. A fresh row with 3 selections and 1 skip
                        // under the last key scores 500 + 440 − 150 = 790.
                        val contextBonus = 160.0 * contextDistance
                        val wrongTransitionPenalty = 150.0 * skippedCount
                        val prediction = NextWordPreference(
                            text,
                            context,
                            maxOf(0.0, recentness + frequency + contextBonus - wrongTransitionPenalty)
                        )
                        val current = result[text]
                        if (current == null || current.score < prediction.score) {
                            result[text] = prediction
                        }
                    }
                }
            }
        }
        /**
         * Unlike candidate ranking, predictions scoring zero or below are dropped rather than kept
         * at the end.
         */
        return result.values
            .filter { it.score > 0 }
            .sortedByDescending { it.score }
            .take(limit)
    }

    /**
     * Every kind adds one to selection_count through the upsert. The deltas then mark which subset
     * counter that selection also counts toward, so Explicit adds only to the part outside both
     * subsets, which is what hasExplicitSelection measures.
     */
    enum class SelectionKind(
        val segmentedDelta: Int,
        val crossCompositionDelta: Int
    ) {
        Explicit(segmentedDelta = 0, crossCompositionDelta = 0),

        Segmented(segmentedDelta = 1, crossCompositionDelta = 0),

        CrossComposition(segmentedDelta = 0, crossCompositionDelta = 1)
    }

    /**
     * Writes the selection under every learning alias and adds skips for skippedTexts, all in one
     * transaction. markSkipped() is the lambda's last expression, so its result decides whether
     * the transaction commits. The cleanup counter advances only after a commit.
     */
    fun recordSelection(
        text: String,
        pinyinKey: String,
        initials: String,
        typedInput: String,
        skippedTexts: List<String>,
        kind: SelectionKind = SelectionKind.Explicit,
        includeT9Aliases: Boolean = true
    ): Boolean {
        val userTypedKey = normalizedKey(typedInput)
        val originalPinyinKey = normalizedKey(pinyinKey)
        val originalInitials = normalizedKey(initials)
        if (text.isEmpty() || userTypedKey.isEmpty()) return false
        // For example, typed "nh" with pinyin "nihao" and empty initials gives compact "nihao" and
        // initials "n". The aliases are then {nh, nihao, n, 64426, 6}.
        val compact = originalPinyinKey.ifEmpty { userTypedKey }
        val initialsKey = originalInitials.ifEmpty { initials(compact) }
        val keys = learningAliases(userTypedKey, compact, initialsKey, includeT9Aliases)
        val now = nowSeconds()
        val updated = withImmediateTransaction {
            // Either all aliases are written, or none are.
            for (key in keys.sorted()) {
                if (!upsertSelection(key, text, compact, initialsKey, kind.segmentedDelta, kind.crossCompositionDelta, now)) return@withImmediateTransaction false
            }
            // Skips are recorded only under the typed key, not under the pinyin, initials or
            // keypad aliases.
            markSkipped(userTypedKey, skippedTexts)
        }
        if (!updated) return false
        registerLearningWrite()
        return true
    }

    /**
     * Shorthand for recordProvisionalSelection() with the Segmented kind.
     */
    fun recordProvisionalSegmentedSelection(
        eventID: String,
        text: String,
        pinyinKey: String,
        initials: String,
        typedInput: String
    ): Boolean = recordProvisionalSelection(
        eventID,
        text,
        pinyinKey,
        initials,
        typedInput,
        SelectionKind.Segmented
    )

    /**
     * Applies a selection at once, as recordSelection() does, but journals each alias row's prior
     * state under eventID so it can be undone later. Keypad aliases are always included, and no
     * skipped texts are recorded.
     */
    fun recordProvisionalSelection(
        eventID: String,
        text: String,
        pinyinKey: String,
        initials: String,
        typedInput: String,
        kind: SelectionKind
    ): Boolean {
        // Trimmed and cut to 128 characters. The parameter is shadowed, so every later use in the
        // method sees the normalized ID.
        val eventID = normalizedEventID(eventID)
        val userTypedKey = normalizedKey(typedInput)
        val originalPinyinKey = normalizedKey(pinyinKey)
        val originalInitials = normalizedKey(initials)
        if (eventID.isEmpty() || text.isEmpty() || userTypedKey.isEmpty()) return false

        val compact = originalPinyinKey.ifEmpty { userTypedKey }
        val initialsKey = originalInitials.ifEmpty { initials(compact) }
        val keys = learningAliases(userTypedKey, compact, initialsKey)
        val now = nowSeconds()
        var inserted = false
        // The existence check and all writes share one transaction. Returning false from inside
        // skips setTransactionSuccessful(), so endTransaction() in finally rolls back any alias
        // rows already written.
        database.beginTransaction()
        try {
            // A repeated event ID is recorded only once.
            if (provisionalSegmentedSelectionExists(eventID)) {
                // provisionalSegmentedSelectionExists() reports true when its query fails, so a
                // failed check also ends here with false and no writes.
                database.setTransactionSuccessful()
                return false
            }
            for (key in keys.sorted()) {
                // Taken before the upsert so the journal holds the pre-event pinyin_key, initials
                // and last_used. A null snapshot means the row did not exist yet, or could not be
                // read.
                val previous = candidateSnapshot(key, text)
                if (!insertProvisionalSelection(
                        eventID,
                        key,
                        text,
                        compact,
                        initialsKey,
                        previous,
                        kind.segmentedDelta,
                        kind.crossCompositionDelta,
                        now
                    ) ||
                    !upsertProvisionalSelection(
                        key,
                        text,
                        compact,
                        initialsKey,
                        kind.segmentedDelta,
                        kind.crossCompositionDelta,
                        now
                    )
                ) return false
            }
            database.setTransactionSuccessful()
            inserted = true
        } finally {
            database.endTransaction()
        }
        // The write is counted toward cleanup only once the transaction has committed.
        if (inserted) registerLearningWrite()
        return inserted
    }

    fun confirmProvisionalSegmentedSelection(eventID: String): Boolean =
        confirmProvisionalSelection(eventID)

    /**
     * Keeps the applied counts and deletes only the journal rows, which makes the selection
     * permanent. It returns whether an entry existed; an unknown ID still commits, but returns
     * false.
     */
    fun confirmProvisionalSelection(eventID: String): Boolean {
        val eventID = normalizedEventID(eventID)
        if (eventID.isEmpty()) return false
        database.beginTransaction()
        try {
            val existed = provisionalSegmentedSelectionExists(eventID)
            if (!deleteProvisionalSegmentedSelection(eventID)) return false
            database.setTransactionSuccessful()
            return existed
        } finally {
            database.endTransaction()
        }
    }

    fun discardProvisionalSegmentedSelection(eventID: String): Boolean =
        discardProvisionalSelection(eventID)

    /**
     * Reverts the provisional counts without recording any rejection.
     */
    fun discardProvisionalSelection(eventID: String): Boolean =
        resolveProvisionalSegmentedSelection(eventID, reject = false)

    fun rejectProvisionalSegmentedSelection(eventID: String): Boolean =
        rejectProvisionalSelection(eventID)

    /**
     * Reverts the provisional counts, then adds a skip under each alias that was written.
     */
    fun rejectProvisionalSelection(eventID: String): Boolean =
        resolveProvisionalSegmentedSelection(eventID, reject = true)

    /**
     * Adds a skip under every learning alias. Rows that do not yet exist are created with zero
     * selections, so they score negative and show up only in the non-positive part of
     * rankedPreferences().
     */
    fun recordRejection(
        text: String,
        pinyinKey: String,
        initials: String,
        typedInput: String
    ): Boolean {
        val userTypedKey = normalizedKey(typedInput)
        val originalPinyinKey = normalizedKey(pinyinKey)
        val originalInitials = normalizedKey(initials)
        if (text.isEmpty() || userTypedKey.isEmpty()) return false
        val compact = originalPinyinKey.ifEmpty { userTypedKey }
        val initialsKey = originalInitials.ifEmpty { initials(compact) }
        val keys = learningAliases(userTypedKey, compact, initialsKey)
        val now = nowSeconds()
        val updated = withImmediateTransaction {
            // A failure in any alias write must not leave the aliases in different states.
            for (key in keys.sorted()) {
                if (!upsertRejection(key, text, compact, initialsKey, now)) return@withImmediateTransaction false
            }
            true
        }
        if (!updated) return false
        registerLearningWrite()
        return true
    }

    fun recordNextWordSelection(
        contextKeys: List<String>,
        text: String,
        skippedTexts: List<String>
    ): Boolean {
        // Trimmed and cut to 24 characters, so it matches the form stored in next_text. Context
        // keys are deduplicated after they are normalized.
        val selectedText = normalizedPredictionText(text)
        val contexts = contextKeys.map(::normalizedContextKey)
            .filter { it.isNotEmpty() }
            .toSet()
        // The selected text is never marked as skipped.
        val skippedTexts = skippedTexts.filterNot { normalizedPredictionText(it) == selectedText }
        if (selectedText.isEmpty() || contexts.isEmpty()) return false
        val now = nowSeconds()
        val updated = withImmediateTransaction {
            for (context in contexts.sorted()) {
                if (!upsertNextWordSelection(context, selectedText, now)) return@withImmediateTransaction false
                if (!markSkippedNextWords(context, skippedTexts)) return@withImmediateTransaction false
            }
            true
        }
        if (!updated) return false
        registerLearningWrite()
        return true
    }

    // After deleting everything, the WAL file is truncated as well.
    fun removeAll(): Boolean {
        // All three deletes share one transaction. The checkpoint result is ignored, so true comes
        // back once the deletes commit.
        val cleared = withImmediateTransaction {
            execute("DELETE FROM learned_candidates;") &&
                execute("DELETE FROM learned_transitions;") &&
                execute("DELETE FROM provisional_segmented_selections;")
        }
        if (!cleared) return false
        queryLong("PRAGMA wal_checkpoint(TRUNCATE);")
        return true
    }

    /**
     * score comes from preferenceRows() and may have been lowered by the completion penalty.
     * matchedInputKey is the input_key of the alias row that produced this entry.
     */
    data class Preference(
        val text: String,
        val pinyinKey: String,
        val initials: String,
        val matchedInputKey: String,
        val score: Double,
        val selectionCount: Int,
        // Subset of `selectionCount` from segmented selections.
        val segmentedSelectionCount: Int,
        // Subset of `selectionCount` from cross-composition selections.
        val crossCompositionSelectionCount: Int
    ) {
        /**
         * For example, 3 selections with 1 segmented and 1 cross-composition gives true, while 2,
         * 1 and 1 gives false.
         */
        val hasExplicitSelection: Boolean
            get() = selectionCount > segmentedSelectionCount + crossCompositionSelectionCount

        /**
         * A text picked only through cross-composition selections never qualifies, whatever its
         * score.
         */
        val qualifiesForImmediateRecall: Boolean
            get() = hasExplicitSelection || segmentedSelectionCount > 0
    }

    /**
     * The pre-event fields that rollback writes back when the provisional change is undone.
     */
    private data class CandidateSnapshot(
        val pinyinKey: String,
        val initials: String,
        val lastUsed: Double
    )

    /**
     * One journal row as read back for rollback; the previous* fields are null when the row was
     * created by the event.
     */
    private data class ProvisionalSelectionRow(
        val inputKey: String,
        val text: String,
        val pinyinKey: String,
        val initials: String,
        val previousPinyinKey: String?,
        val previousInitials: String?,
        val previousLastUsed: Double?,
        val segmentedSelectionDelta: Int,
        val crossCompositionSelectionDelta: Int,
        val appliedAt: Double
    )

    /**
     * Carries last_used beside the Preference so the comparators can break ties by recency without
     * exposing it to callers.
     */
    private data class PreferenceRow(
        val preference: Preference,
        val lastUsed: Double
    )

    /**
     * Column indices are looked up by name, so both SELECT_PREFERENCES_* queries can be read by
     * this one method.
     */
    private fun preferenceRows(sql: String, bindings: Array<String>): MutableList<PreferenceRow> {
        val rows = mutableListOf<PreferenceRow>()
        database.rawQuery(sql, bindings).use { cursor ->
            val inputKeyColumn = cursor.getColumnIndexOrThrow("input_key")
            val textColumn = cursor.getColumnIndexOrThrow("text")
            val pinyinColumn = cursor.getColumnIndexOrThrow("pinyin_key")
            val initialsColumn = cursor.getColumnIndexOrThrow("initials")
            val selectionColumn = cursor.getColumnIndexOrThrow("selection_count")
            val skippedColumn = cursor.getColumnIndexOrThrow("skipped_count")
            val segmentedColumn = cursor.getColumnIndexOrThrow("segmented_selection_count")
            val crossCompositionColumn = cursor.getColumnIndexOrThrow(
                "cross_composition_selection_count"
            )
            val lastUsedColumn = cursor.getColumnIndexOrThrow("last_used")
            val now = nowSeconds()
            while (cursor.moveToNext()) {
                val selectionCount = maxOf(0, cursor.getInt(selectionColumn))
                val skippedCount = maxOf(0, cursor.getInt(skippedColumn))
                val lastUsed = cursor.getDouble(lastUsedColumn)
                // Score: decaying recency plus frequency of selections, minus decaying rejections.
                val ageDays = maxOf(0.0, now - lastUsed) / 86_400.0
                // Recency counts only for rows that have selections. For example, a row used today
                // with 3 selections and 1 skip scores 420 + 280 − 120 = 580. After 90 idle days it
                // scores 210 + 280 − 120 × 0.125 = 475, with the result floored at −900.
                val recentness = if (selectionCount > 0) 420.0 * 0.5.pow(ageDays / 90.0) else 0.0
                val frequency = 140.0 * log2((selectionCount + 1).toDouble())
                val rejection = 120.0 * skippedCount
                val decayedRejection = rejection * 0.5.pow(ageDays / 30.0)
                val score = maxOf(-900.0, recentness + frequency - decayedRejection)
                val preference = Preference(
                    cursor.getString(textColumn),
                    cursor.getString(pinyinColumn),
                    cursor.getString(initialsColumn),
                    cursor.getString(inputKeyColumn),
                    score,
                    selectionCount,
                    maxOf(0, cursor.getInt(segmentedColumn)),
                    maxOf(0, cursor.getInt(crossCompositionColumn))
                )
                rows += PreferenceRow(preference, lastUsed)
            }
        }
        return rows
    }

    /**
     * Orders rows by higher score, then later use, then input key and text alphabetically, giving
     * a total order for ties.
     */
    private val preferredRowComparator = compareByDescending<PreferenceRow> {
        it.preference.score
    }.thenByDescending {
        it.lastUsed
    }.thenBy {
        it.preference.matchedInputKey
    }.thenBy {
        it.preference.text
    }

    /**
     * Positive rows are ordered by preferredRowComparator. Non-positive rows are ordered with the
     * lowest score first, then the most recent, so the most strongly rejected texts come first
     * among them.
     */
    private fun rankedPreferences(
        rows: List<PreferenceRow>,
        limit: Int
    ): List<Preference> {
        if (limit <= 0) return emptyList()
        val positive = rows.filter { it.preference.score > 0.0 }
            .sortedWith(preferredRowComparator)
        val remembered = rows.filter { it.preference.score <= 0.0 }
            .sortedWith(
                compareBy<PreferenceRow> { it.preference.score }
                    .thenByDescending { it.lastUsed }
            )
        if (positive.isEmpty()) return remembered.take(limit).map { it.preference }
        // Reserve a few slots for non-positive rows; unused slots fall back to positive rows.
        val protectedCount = if (limit > 1) minOf(remembered.size, maxOf(1, limit / 12), 4) else 0
        val positiveCount = maxOf(0, limit - protectedCount)
        val result = positive.take(positiveCount).map { it.preference }.toMutableList()
        result += remembered.take(limit - result.size).map { it.preference }
        if (result.size < limit) {
            result += positive.drop(positiveCount).take(limit - result.size).map { it.preference }
        }
        return result
    }

    /**
     * True when candidate sorts ahead of current in preferredRowComparator.
     */
    private fun isPreferredPreferenceRow(candidate: PreferenceRow, current: PreferenceRow): Boolean =
        preferredRowComparator.compare(candidate, current) < 0

    /**
     * Accepts a row only when its input_key is the reading's pinyin, its initials, or the keypad
     * form of either. Rows stored under a raw typed key such as "nh" are therefore excluded from
     * completions.
     */
    private fun isCanonicalLearningAlias(
        inputKey: String,
        pinyinKey: String,
        initials: String
    ): Boolean {
        val pinyin = normalizedKey(pinyinKey)
        val authoredInitials = normalizedKey(initials)
        return inputKey == pinyin || inputKey == authoredInitials ||
            inputKey == t9Key(pinyin) || inputKey == t9Key(authoredInitials)
    }

    /**
     * Returns null both when no row exists and when the query fails. Either way the journal gets
     * NULL previous fields, and rollback takes the delete-if-empty branch.
     */
    private fun candidateSnapshot(inputKey: String, text: String): CandidateSnapshot? =
        runCatching {
            database.rawQuery(
                "SELECT pinyin_key, initials, last_used FROM learned_candidates WHERE input_key = ? AND text = ?;",
                arrayOf(inputKey, text)
            ).use { cursor ->
                if (!cursor.moveToFirst()) null else CandidateSnapshot(
                    cursor.getString(0),
                    cursor.getString(1),
                    cursor.getDouble(2)
                )
            }
        }.getOrNull()

    /**
     * Bind positions follow the column order of INSERT_PROVISIONAL. A duplicate (event_id,
     * input_key) violates the primary key, and the caught error returns false, which rolls back
     * the caller's transaction.
     */
    private fun insertProvisionalSelection(
        eventID: String,
        inputKey: String,
        text: String,
        pinyinKey: String,
        initials: String,
        previous: CandidateSnapshot?,
        segmentedSelectionDelta: Int,
        crossCompositionSelectionDelta: Int,
        appliedAt: Double
    ): Boolean {
        val statement = compileStatement(INSERT_PROVISIONAL) ?: return false
        return try {
            statement.bindString(1, eventID)
            statement.bindString(2, inputKey)
            statement.bindString(3, text)
            statement.bindString(4, pinyinKey)
            statement.bindString(5, initials)
            if (previous == null) {
                statement.bindNull(6)
                statement.bindNull(7)
                statement.bindNull(8)
            } else {
                statement.bindString(6, previous.pinyinKey)
                statement.bindString(7, previous.initials)
                statement.bindDouble(8, previous.lastUsed)
            }
            statement.bindLong(9, segmentedSelectionDelta.toLong())
            statement.bindLong(10, crossCompositionSelectionDelta.toLong())
            statement.bindDouble(11, appliedAt)
            statement.executeUpdateDelete()
            true
        } catch (e: Throwable) {
            false
        } finally {
            statement.close()
        }
    }

    /**
     * Same binding layout as upsertSelection() but with UPSERT_PROVISIONAL, which leaves
     * skipped_count untouched so rollback can reverse the change exactly.
     */
    private fun upsertProvisionalSelection(
        inputKey: String,
        text: String,
        pinyinKey: String,
        initials: String,
        segmentedSelectionDelta: Int,
        crossCompositionSelectionDelta: Int,
        lastUsed: Double
    ): Boolean {
        val statement = compileStatement(UPSERT_PROVISIONAL) ?: return false
        return try {
            statement.bindString(1, inputKey)
            statement.bindString(2, text)
            statement.bindString(3, pinyinKey)
            statement.bindString(4, initials)
            statement.bindLong(5, segmentedSelectionDelta.toLong())
            statement.bindLong(6, crossCompositionSelectionDelta.toLong())
            statement.bindDouble(7, lastUsed)
            statement.executeUpdateDelete()
            true
        } catch (e: Throwable) {
            false
        } finally {
            statement.close()
        }
    }

    /**
     * A failed query counts as the event existing. A new provisional record is then refused rather
     * than risking a duplicate.
     */
    private fun provisionalSegmentedSelectionExists(eventID: String): Boolean =
        runCatching {
            database.rawQuery(
                "SELECT 1 FROM provisional_segmented_selections WHERE event_id = ? LIMIT 1;",
                arrayOf(eventID)
            ).use { cursor -> cursor.moveToFirst() }
        }.getOrDefault(true)

    /**
     * Negative deltas read back as zero. A query error gives an empty list, which the caller
     * treats as an unknown event.
     */
    private fun provisionalSegmentedSelectionRows(eventID: String): List<ProvisionalSelectionRow> =
        runCatching {
            database.rawQuery(SELECT_PROVISIONAL_ROWS, arrayOf(eventID)).use { cursor ->
                val rows = mutableListOf<ProvisionalSelectionRow>()
                while (cursor.moveToNext()) {
                    rows += ProvisionalSelectionRow(
                        inputKey = cursor.getString(0),
                        text = cursor.getString(1),
                        pinyinKey = cursor.getString(2),
                        initials = cursor.getString(3),
                        previousPinyinKey = if (cursor.isNull(4)) null else cursor.getString(4),
                        previousInitials = if (cursor.isNull(5)) null else cursor.getString(5),
                        previousLastUsed = if (cursor.isNull(6)) null else cursor.getDouble(6),
                        segmentedSelectionDelta = maxOf(0, cursor.getInt(7)),
                        crossCompositionSelectionDelta = maxOf(0, cursor.getInt(8)),
                        appliedAt = cursor.getDouble(9)
                    )
                }
                rows
            }
        }.getOrDefault(emptyList())

    /**
     * Inside one transaction, it rolls back every alias row of the event, optionally records a
     * rejection for each, then deletes the journal. Any false return leaves the transaction
     * unmarked, so all of these steps are undone together. Only reject counts as a learning write.
     */
    private fun resolveProvisionalSegmentedSelection(eventID: String, reject: Boolean): Boolean {
        val eventID = normalizedEventID(eventID)
        if (eventID.isEmpty()) return false
        database.beginTransaction()
        try {
            val rows = provisionalSegmentedSelectionRows(eventID)
            if (rows.isEmpty()) {
                database.setTransactionSuccessful()
                return false
            }
            val now = nowSeconds()
            for (row in rows) {
                if (!rollbackProvisionalSegmentedSelection(row)) return false
                // Runs after rollback. If rollback deleted a row the event had created, the upsert
                // recreates it with zero selections and one skip.
                if (reject &&
                    !upsertRejection(row.inputKey, row.text, row.pinyinKey, row.initials, now)
                ) return false
            }
            if (!deleteProvisionalSegmentedSelection(eventID)) return false
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
        if (reject) registerLearningWrite()
        return true
    }

    /**
     * Decrements the counts, then either restores the snapshot or deletes a now-empty row. For
     * example, a row at 2 selections and T0 becomes 3 selections, 1 segmented, at T1, and rollback
     * returns it to 2, 0 and T0. A row the event created drops to zero and is deleted.
     */
    private fun rollbackProvisionalSegmentedSelection(row: ProvisionalSelectionRow): Boolean {
        val decrement = compileStatement(DECREMENT_SELECTION) ?: return false
        try {
            decrement.bindLong(1, row.segmentedSelectionDelta.toLong())
            decrement.bindLong(2, row.crossCompositionSelectionDelta.toLong())
            decrement.bindString(3, row.inputKey)
            decrement.bindString(4, row.text)
            decrement.executeUpdateDelete()
        } catch (e: Throwable) {
            return false
        } finally {
            decrement.close()
        }

        val previousPinyin = row.previousPinyinKey
        val previousInitials = row.previousInitials
        val previousLastUsed = row.previousLastUsed
        // The journal writes all three previous fields together, so they are either all present or
        // all null.
        if (previousPinyin != null && previousInitials != null && previousLastUsed != null) {
            val restore = compileStatement(RESTORE_SELECTION) ?: return false
            return try {
                restore.bindString(1, previousPinyin)
                restore.bindString(2, previousInitials)
                restore.bindDouble(3, previousLastUsed)
                restore.bindString(4, row.inputKey)
                restore.bindString(5, row.text)
                restore.bindDouble(6, row.appliedAt)
                restore.executeUpdateDelete()
                true
            } catch (e: Throwable) {
                false
            } finally {
                restore.close()
            }
        }

        val deleteEmpty = compileStatement(DELETE_EMPTY_SELECTION) ?: return false
        return try {
            deleteEmpty.bindString(1, row.inputKey)
            deleteEmpty.bindString(2, row.text)
            deleteEmpty.bindDouble(3, row.appliedAt)
            deleteEmpty.executeUpdateDelete()
            true
        } catch (e: Throwable) {
            false
        } finally {
            deleteEmpty.close()
        }
    }

    /**
     * Removes every alias row journaled under the event. Deleting zero rows still counts as
     * success.
     */
    private fun deleteProvisionalSegmentedSelection(eventID: String): Boolean {
        val statement = compileStatement(DELETE_PROVISIONAL) ?: return false
        return try {
            statement.bindString(1, eventID)
            statement.executeUpdateDelete()
            true
        } catch (e: Throwable) {
            false
        } finally {
            statement.close()
        }
    }

    /**
     * A failed compile makes the `?.use` chain null, and `== true` turns that into false. Binding
     * or execution errors are caught by runCatching, and use closes the statement in both cases.
     */
    private fun upsertSelection(
        inputKey: String,
        text: String,
        pinyinKey: String,
        initials: String,
        segmentedSelectionDelta: Int,
        crossCompositionSelectionDelta: Int,
        lastUsed: Double
    ): Boolean = compileStatement(UPSERT_SELECTION)?.use { statement ->
        runCatching {
            statement.bindString(1, inputKey)
            statement.bindString(2, text)
            statement.bindString(3, pinyinKey)
            statement.bindString(4, initials)
            statement.bindLong(5, segmentedSelectionDelta.toLong())
            statement.bindLong(6, crossCompositionSelectionDelta.toLong())
            statement.bindDouble(7, lastUsed)
            statement.executeUpdateDelete()
            true
        }.getOrElse { false }
    } == true

    private fun upsertRejection(
        inputKey: String,
        text: String,
        pinyinKey: String,
        initials: String,
        lastUsed: Double
    ): Boolean = compileStatement(UPSERT_REJECTION)?.use { statement ->
        runCatching {
            statement.bindString(1, inputKey)
            statement.bindString(2, text)
            statement.bindString(3, pinyinKey)
            statement.bindString(4, initials)
            statement.bindDouble(5, lastUsed)
            statement.executeUpdateDelete()
            true
        }.getOrElse { false }
    } == true

    /**
     * Texts are deduplicated, and the statement is compiled once and rebound for each text. An
     * empty list succeeds without touching the database.
     */
    private fun markSkipped(inputKey: String, texts: List<String>): Boolean {
        val uniqueTexts = texts.toSet()
        if (uniqueTexts.isEmpty()) return true
        val statement = compileStatement(MARK_SKIPPED) ?: return false
        try {
            for (text in uniqueTexts) {
                statement.clearBindings()
                statement.bindString(1, inputKey)
                statement.bindString(2, text)
                statement.executeUpdateDelete()
            }
            return true
        } catch (e: Throwable) {
            return false
        } finally {
            statement.close()
        }
    }

    private fun upsertNextWordSelection(contextKey: String, text: String, lastUsed: Double): Boolean =
        compileStatement(UPSERT_NEXT_WORD)?.use { statement ->
            runCatching {
                statement.bindString(1, contextKey)
                statement.bindString(2, text)
                statement.bindDouble(3, lastUsed)
                statement.executeUpdateDelete()
                true
            }.getOrElse { false }
        } == true

    /**
     * Skipped texts are normalized the same way as next_text, and blanks are dropped before
     * matching existing transition rows.
     */
    private fun markSkippedNextWords(contextKey: String, texts: List<String>): Boolean {
        val uniqueTexts = texts.map { normalizedPredictionText(it) }
            .filter { it.isNotEmpty() }
            .toSet()
        if (uniqueTexts.isEmpty()) return true
        val statement = compileStatement(MARK_SKIPPED_NEXT_WORD) ?: return false
        return try {
            for (text in uniqueTexts) {
                statement.clearBindings()
                statement.bindString(1, contextKey)
                statement.bindString(2, text)
                statement.executeUpdateDelete()
            }
            true
        } catch (e: Throwable) {
            false
        } finally {
            statement.close()
        }
    }

    /**
     * A failed count returns false before anything is deleted. Transitions are trimmed only after
     * the candidate step succeeds or is not needed.
     */
    private fun trimIfNeeded(): Boolean {
        val rowCount = queryLong("SELECT COUNT(*) FROM learned_candidates;") ?: return false
        val overflow = rowCount - maximumRowCount
        if (overflow > 0) {
            val statement = compileStatement(TRIM_CANDIDATES) ?: return false
            try {
                statement.bindLong(1, overflow)
                statement.executeUpdateDelete()
            } catch (e: Throwable) {
                return false
            } finally {
                statement.close()
            }
        }
        return trimTransitionsIfNeeded()
    }

    /**
     * Returns true when under the cap. Otherwise it deletes exactly the overflow through
     * TRIM_TRANSITIONS.
     */
    private fun trimTransitionsIfNeeded(): Boolean {
        val rowCount = queryLong("SELECT COUNT(*) FROM learned_transitions;") ?: return false
        val overflow = rowCount - maximumTransitionRowCount
        if (overflow <= 0) return true
        val statement = compileStatement(TRIM_TRANSITIONS) ?: return false
        return try {
            statement.bindLong(1, overflow)
            statement.executeUpdateDelete()
            true
        } catch (e: Throwable) {
            false
        } finally {
            statement.close()
        }
    }

    /**
     * The cutoff is now minus 604,800 seconds. Journal rows older than that are deleted, so their
     * applied counts stay in learned_candidates and can no longer be undone.
     */
    private fun closeExpiredProvisionalSegmentedSelections(): Boolean {
        val statement = compileStatement(DELETE_EXPIRED_PROVISIONAL) ?: return false
        return try {
            statement.bindDouble(1, nowSeconds() - provisionalJournalLifetime)
            statement.executeUpdateDelete()
            true
        } catch (e: Throwable) {
            false
        } finally {
            statement.close()
        }
    }

    /**
     * For example, the 100th write triggers a trim. If the trim fails, the counter stays at 100 or
     * more, so every later write retries it.
     */
    private fun registerLearningWrite() {
        writesSinceCleanup += 1
        if (writesSinceCleanup >= cleanupInterval && trimIfNeeded()) writesSinceCleanup = 0
    }

    /**
     * Returns false when the column list cannot be read. Otherwise it runs the ALTER only when the
     * column is missing.
     */
    private fun ensureColumn(table: String, column: String, alterSql: String): Boolean {
        val columns = tableColumns(table) ?: return false
        if (column in columns) return true
        return execute(alterSql)
    }

    private fun ensureProvisionalSelectionKindColumns(): Boolean {
        val columns = tableColumns("provisional_segmented_selections") ?: return false
        // Rows created before this column existed count as segmented selections.
        if ("segmented_selection_delta" !in columns &&
            !execute(
                "ALTER TABLE provisional_segmented_selections ADD COLUMN " +
                    "segmented_selection_delta INTEGER NOT NULL DEFAULT 1;"
            )
        ) return false
        // The cross-composition column is added with a default of 0.
        return "cross_composition_selection_delta" in columns ||
            execute(
                "ALTER TABLE provisional_segmented_selections ADD COLUMN " +
                    "cross_composition_selection_delta INTEGER NOT NULL DEFAULT 0;"
            )
    }

    /**
     * The table name is spliced into the SQL text; every caller here passes a fixed literal.
     * Returns null on any query error.
     */
    private fun tableColumns(table: String): Set<String>? =
        runCatching {
            database.rawQuery("PRAGMA table_info($table);", null).use { cursor ->
                val columns = mutableSetOf<String>()
                val nameColumn = cursor.getColumnIndexOrThrow("name")
                while (cursor.moveToNext()) columns += cursor.getString(nameColumn)
                columns
            }
        }.getOrNull()

    /**
     * Reads the first column of the first row, and returns null on an error or an empty result.
     */
    private fun queryLong(sql: String): Long? =
        runCatching {
            database.rawQuery(sql, null).use { cursor ->
                if (cursor.moveToFirst()) cursor.getLong(0) else null
            }
        }.getOrNull()

    /**
     * If body returns false or throws, the transaction is never marked successful and
     * endTransaction() rolls it back. Exceptions still propagate after the rollback.
     */
    private fun withImmediateTransaction(body: () -> Boolean): Boolean {
        database.beginTransaction()
        try {
            val completed = body()
            if (completed) database.setTransactionSuccessful()
            return completed
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Turns any SQL error into false, and all of setup() relies on that.
     */
    private fun execute(sql: String): Boolean = runCatching {
        database.execSQL(sql)
        true
    }.getOrElse { false }

    /**
     * Returns null when compilation fails. Every caller treats null as a failed write.
     */
    private fun compileStatement(sql: String): SQLiteStatement? =
        runCatching { database.compileStatement(sql) }.getOrNull()

    /**
     * A set, so aliases that coincide collapse into one row. For example, typed "nihao" with
     * pinyin "nihao" writes a single row under "nihao".
     */
    private fun learningAliases(
        userTypedKey: String,
        compact: String,
        initials: String,
        includeT9Aliases: Boolean = true
    ): Set<String> = buildSet {
        if (userTypedKey.isNotEmpty()) add(userTypedKey)
        if (compact.isNotEmpty()) add(compact)
        if (initials.isNotEmpty()) add(initials)
        // Optional keypad-digit aliases; keys that cannot be mapped come back empty and are dropped.
        if (includeT9Aliases) {
            add(t9Key(compact))
            add(t9Key(initials))
            // Drops the empty key that t9Key() returns for input it cannot map.
            remove("")
        }
    }

    /**
     * Keeps the end of the context, the text nearest the next word, up to 48 characters.
     */
    private fun normalizedContextKey(value: String): String =
        value.trim().takeLast(48)

    /**
     * Keeps the start of the text, up to 24 characters, after trimming whitespace.
     */
    private fun normalizedPredictionText(value: String): String =
        value.trim().take(24)

    private fun normalizedEventID(value: String): String =
        value.trim().take(128)

    /**
     * Fractional epoch seconds, the same unit as every last_used and applied_at value.
     */
    private fun nowSeconds(): Double = System.currentTimeMillis() / 1_000.0

    /**
     * Closes the only database handle; the store cannot be used afterwards.
     */
    override fun close() {
        database.close()
    }
}
