/*
 * Wraps the native pinyinime library as one process-wide engine that callers share through
 * reference counting under a single ReentrantLock. acquire opens the system and user dictionaries
 * for the first caller and admits later callers only if they name the same two paths. release
 * closes the engine when the last holder leaves. The search, candidate and spelling methods
 * forward straight to native calls without taking the lock, so a caller wraps a multi-step
 * sequence such as resetSearch, search, getCandidate and choose in locked to keep other threads
 * from interleaving with it.
 */
package com.brarevan.swords.core.pinyin

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Process-wide, reference-counted wrapper around the native pinyinime engine.
 */
internal object NativePinyinEngine {

    init {
        // Runs on the first access to the object, so any member call can fail with
        // UnsatisfiedLinkError if the library cannot be loaded.
        System.loadLibrary("pinyinime")
    }

    private val lock = ReentrantLock()
    /**
     * Counts acquire calls that succeeded and have not yet been released; the engine is open
     * exactly while this is above zero.
     */
    private var referenceCount = 0
    private var systemDictionaryPath = ""
    private var userDictionaryPath = ""

    /**
     * For example, acquire("s","u") opens the engine with a count of 1, and a repeat call raises
     * it to 2 without reopening; acquire("s","x") then returns false and leaves the count
     * unchanged. If nativeOpen fails, the count stays 0 and the paths stay empty.
     */
    fun acquire(systemPath: String, userPath: String): Boolean = lock.withLock {
        if (referenceCount > 0) {
            if (systemDictionaryPath == systemPath && userDictionaryPath == userPath) {
                referenceCount += 1
                true
            } else {
                false
            }
        } else {
            val opened = nativeOpen(systemPath, userPath)
            if (opened) {
                systemDictionaryPath = systemPath
                userDictionaryPath = userPath
                referenceCount = 1
            }
            opened
        }
    }

    fun release() = lock.withLock {
        // An extra release is ignored, so the count never goes negative and nativeClose is not
        // called twice.
        if (referenceCount <= 0) return@withLock
        referenceCount -= 1
        if (referenceCount == 0) {
            nativeClose()
            systemDictionaryPath = ""
            userDictionaryPath = ""
        }
    }

    /**
     * Because the lock is reentrant, a block run here may itself call acquire or release on the
     * same thread.
     */
    fun <T> locked(block: () -> T): T = lock.withLock(block)

    internal fun resetSearch() = nativeResetSearch()

    internal fun search(pinyin: ByteArray): Long = nativeSearch(pinyin)

    internal fun searchT9(keys: ByteArray): Long = nativeSearchT9(keys)

    internal fun getSplStartPos(): IntArray = nativeGetSplStartPos()

    internal fun getSplIds(): IntArray = nativeGetSplIds()

    /**
     * The index is widened to Long to match the native signature.
     */
    internal fun getCandidate(index: Int): NativeCandidate? = nativeGetCandidate(index.toLong())

    /**
     * The native Long count is narrowed to Int here.
     */
    internal fun getSentenceCandidateNum(): Int = nativeGetSentenceCandidateNum().toInt()

    internal fun getSentenceCandidate(index: Int): NativeCandidate? =
        nativeGetSentenceCandidate(index.toLong())

    internal fun getPredicts(history: String): Array<String?>? = nativeGetPredicts(history)

    internal fun choose(index: Int) = nativeChoose(index.toLong())

    internal fun flushCache() = nativeFlushCache()

    internal fun getSpellingStr(spellingId: Int): String? = nativeGetSpellingStr(spellingId)

    internal fun getSpellingNum(): Int = nativeGetSpellingNum()

    internal fun half2fullNum(halfId: Int): Int = nativeHalf2fullNum(halfId)

    internal fun getFullSplIdStart(): Int = nativeGetFullSplIdStart()

    internal fun isFullySpelledPinyin(pinyin: String): Boolean = nativeIsFullySpelledPinyin(pinyin)

    private external fun nativeOpen(sysDict: String, usrDict: String): Boolean

    private external fun nativeClose()

    private external fun nativeIsFullySpelledPinyin(input: String): Boolean

    private external fun nativeResetSearch()

    private external fun nativeSearch(pinyin: ByteArray): Long

    private external fun nativeSearchT9(t9Key: ByteArray): Long

    private external fun nativeGetSplStartPos(): IntArray

    private external fun nativeGetSplIds(): IntArray

    private external fun nativeGetCandidate(index: Long): NativeCandidate?

    private external fun nativeGetSentenceCandidateNum(): Long

    private external fun nativeGetSentenceCandidate(index: Long): NativeCandidate?

    private external fun nativeChoose(index: Long)

    private external fun nativeGetPredicts(history: String): Array<String?>?

    private external fun nativeFlushCache()

    private external fun nativeGetSpellingStr(spllId: Int): String?

    private external fun nativeGetSpellingNum(): Int

    private external fun nativeHalf2fullNum(halfId: Int): Int

    private external fun nativeGetFullSplIdStart(): Int
}
