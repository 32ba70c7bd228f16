/*
 * Loads a sorted table of packed three-character keys and their support counts from a binary blob,
 * then answers lookups against it. load checks the header, count, exact size, minimum support and
 * strictly rising keys, returning null on any failure. Queries pack three characters into one key
 * and binary-search the records, giving 0 when the key is absent. boundarySupport scores the
 * trigrams that straddle the join of two strings and keeps the larger.
 */
package com.brarevan.swords.core.pinyin

import kotlin.text.Charsets

class PinyinCompositionCoherenceIndex private constructor(
    private val records: List<Record>,
) {
    fun support(trigram: String): Int {
        // Each Char becomes its UTF-16 code unit, so the string must hold exactly three units.
        val codes = trigram.map { it.code }
        if (codes.size != 3) return 0
        return packedKey(codes[0], codes[1], codes[2])?.let(::supportForKey) ?: 0
    }

    fun boundarySupport(left: String, right: String): Int {
        val leftCodes = left.map { it.code }
        val rightCodes = right.map { it.code }
        if (leftCodes.isEmpty() || rightCodes.isEmpty()) return 0
        // Takes the last two units of left and the first of right; for example, left "ab" and
        // right "c" pack a, b, c.
        val firstBoundary = if (leftCodes.size >= 2) {
            packedKey(
                leftCodes[leftCodes.size - 2],
                leftCodes[leftCodes.size - 1],
                rightCodes[0],
            )
        } else {
            null
        }

        var best = firstBoundary?.let { maxOf(0, supportForKey(it)) } ?: 0

        // Uses the last unit of left and the first two of right, so a one-unit right can only
        // score through the first boundary.
        if (rightCodes.size >= 2) {
            val secondBoundary = packedKey(
                leftCodes[leftCodes.size - 1],
                rightCodes[0],
                rightCodes[1],
            )
            best = maxOf(best, secondBoundary?.let(::supportForKey) ?: 0)
        }
        return best
    }

    // Binary search over records sorted by key.
    private fun supportForKey(key: Long): Int {
        // Lower-bound search that stops at the first key not below the target; for keys [3,7,9]
        // and target 7 it ends at index 1.
        var lower = 0
        var upper = records.size
        while (lower < upper) {
            val middle = lower + (upper - lower) / 2
            if (records[middle].key < key) {
                lower = middle + 1
            } else {
                upper = middle
            }
        }
        return if (lower < records.size && records[lower].key == key) {
            records[lower].support
        } else {
            0
        }
    }

    private class Record(
        val key: Long,
        val support: Int,
    )

    companion object {
        private val MAGIC = "SWCGRM01".toByteArray(Charsets.US_ASCII)
        /**
         * The header holds 8 magic bytes and a 4-byte count; each record holds an 8-byte key and a
         * 2-byte support.
         */
        private const val HEADER_SIZE = 12
        private const val RECORD_SIZE = 10
        private const val MAX_RECORD_COUNT = 100_000
        private const val MAX_SCALAR_VALUE = 0x1F_FFFF

        fun load(data: ByteArray): PinyinCompositionCoherenceIndex? {
            if (data.size < HEADER_SIZE) return null
            // The size check above keeps these eight reads in bounds.
            if (!MAGIC.indices.all { data[it] == MAGIC[it] }) return null
            val count = readLittleEndian(data, 8, 4).toInt()
            if (count > MAX_RECORD_COUNT) return null
            // For example, three records need exactly 12 + 30 = 42 bytes.
            if (data.size != HEADER_SIZE + count * RECORD_SIZE) return null
            val records = ArrayList<Record>(count)
            var previousKey: Long? = null
            for (index in 0 until count) {
                val offset = HEADER_SIZE + index * RECORD_SIZE
                val key = readLittleEndian(data, offset, 8)
                val support = readLittleEndian(data, offset + 8, 2).toInt() and 0xFFFF
                if (support < 2) return null
                // Keys must rise strictly, which rules out duplicates and keeps the binary search
                // valid.
                if (previousKey != null && key <= previousKey) return null
                records.add(Record(key, support))
                previousKey = key
            }
            return PinyinCompositionCoherenceIndex(records)
        }

        private fun readLittleEndian(
            bytes: ByteArray,
            offset: Int,
            count: Int,
        ): Long {
            var value = 0L
            for (index in 0 until count) {
                // Masking drops sign extension, so the bytes 01 02 read as 0x0201.
                value = value or ((bytes[offset + index].toLong() and 0xFF) shl (index * 8))
            }
            return value
        }

        // Packs three 21-bit code points into a single key.
        private fun packedKey(
            first: Int,
            second: Int,
            third: Int,
        ): Long? {
            // An over-wide value yields null, which the callers turn into support 0.
            if (first > MAX_SCALAR_VALUE ||
                second > MAX_SCALAR_VALUE ||
                third > MAX_SCALAR_VALUE
            ) {
                return null
            }
            // Bits 0–20, 21–41 and 42–62 hold the three values; for example, (1,2,3) gives 1 +
            // 2·2^21 + 3·2^42.
            return first.toLong() or
                (second.toLong() shl 21) or
                (third.toLong() shl 42)
        }
    }
}
