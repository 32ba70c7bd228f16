/*
 * Runs the keyboard's AI commands as coroutines in a main-thread scope and hands each result back
 * through success and error callbacks. All reply, analysis, greeting and polish commands go
 * through runGeneration and share one generationJob, so starting any of them cancels whichever is
 * still running and only the newest one reports. Next-word prediction is a separate track: it has
 * its own job, waits a debounce delay before calling the client, and keeps results in a small
 * cache keyed by the joined context terms. The cancel methods stop one track each, and close
 * cancels the whole scope.
 */
package com.brarevan.swords.ime.ai

import com.brarevan.swords.core.ai.DeepSeekClient
import com.brarevan.swords.core.ai.MessageAnalysis
import com.brarevan.swords.core.ai.QuickPolishPersona
import com.brarevan.swords.core.ai.QuickPolishSuggestion
import com.brarevan.swords.core.ai.ReplyAnalysis
import com.brarevan.swords.core.model.PolishScene
import com.brarevan.swords.core.model.PolishSceneCustomization
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Coroutine-based facade for every AI command the keyboard offers. Holds a
 * single in-flight job per command category so rapid taps coalesce.
 */
class AIAssistant {

    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and Dispatchers.Main means
     * every callback runs on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * One slot is shared by every generation command, not one per command, so a polish request
     * cancels a pending reply request and the other way round.
     */
    private var generationJob: Job? = null
    private var predictionJob: Job? = null

    // Access-ordered LRU cache holding at most 24 predictions.
    private val predictionCache = object : LinkedHashMap<String, List<String>>(
        24,
        0.75f,
        true
    ) {
        // Runs after each insert, and access order makes the eldest entry the least recently read
        // or written one; putting a 25th distinct key gives size 25, so that key is dropped.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<String>>): Boolean {
            return size > 24
        }
    }

    fun generateReply(
        message: String,
        personaPrompt: String,
        analysis: ReplyAnalysis?,
        scene: PolishScene?,
        customization: PolishSceneCustomization?,
        isConversation: Boolean,
        onSuccess: (List<String>) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        // isConversation only chooses which client call is made; both receive the same arguments,
        // and scene and customization may be null.
        runGeneration(
            block = {
                if (isConversation) {
                    DeepSeekClient.generateReplyOptionsForConversation(
                        message,
                        personaPrompt,
                        analysis,
                        scene,
                        customization
                    )
                } else {
                    DeepSeekClient.generateReplyOptions(
                        message,
                        personaPrompt,
                        analysis,
                        scene,
                        customization
                    )
                }
            },
            onSuccess = onSuccess,
            onError = onError
        )
    }

    /**
     * Unlike analyzeReply, this call needs a non-null scene and customization.
     */
    fun analyze(
        message: String,
        isConversation: Boolean,
        scene: PolishScene,
        customization: PolishSceneCustomization,
        onSuccess: (MessageAnalysis) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        runGeneration(
            block = { DeepSeekClient.analyze(message, isConversation, scene, customization) },
            onSuccess = onSuccess,
            onError = onError
        )
    }

    fun analyzeReply(
        message: String,
        isConversation: Boolean,
        scene: PolishScene?,
        customization: PolishSceneCustomization?,
        onSuccess: (ReplyAnalysis) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        runGeneration(
            block = {
                DeepSeekClient.analyzeReply(
                    message,
                    isConversation,
                    scene,
                    customization
                )
            },
            onSuccess = onSuccess,
            onError = onError
        )
    }

    fun generateGreetings(
        type: String,
        scene: PolishScene?,
        customization: PolishSceneCustomization?,
        onSuccess: (List<String>) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        runGeneration(
            block = {
                DeepSeekClient.generateGreetings(
                    type,
                    scene,
                    customization
                )
            },
            onSuccess = onSuccess,
            onError = onError
        )
    }

    fun polish(
        text: String,
        scene: PolishScene,
        customization: PolishSceneCustomization,
        chatStylePrompt: String?,
        onSuccess: (List<String>) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        runGeneration(
            block = { DeepSeekClient.polish(text, scene, customization, chatStylePrompt) },
            onSuccess = onSuccess,
            onError = onError
        )
    }

    /**
     * Polishes [text] for the given [personas] in a single request.
     */
    fun quickPolish(
        text: String,
        scene: PolishScene,
        customization: PolishSceneCustomization,
        personas: List<QuickPolishPersona>,
        onSuccess: (List<QuickPolishSuggestion>) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        runGeneration(
            block = { DeepSeekClient.quickPolish(text, scene, customization, personas) },
            onSuccess = onSuccess,
            onError = onError
        )
    }

    /**
     * Debounced next-word prediction. Returns immediately if [contextTerms]
     * already appeared within the recent cache window. Otherwise schedules a
     * call after [PREDICTION_DEBOUNCE_MS] and only delivers the result if no
     * newer prediction superseded it.
     */
    fun requestPrediction(
        contextTerms: List<String>,
        onSuccess: (List<String>) -> Unit
    ) {
        // The control-character separator keeps ["ab","c"] and ["a","bc"] apart, since they join
        // to different keys.
        val key = contextTerms.joinToString(CACHE_SEPARATOR)
        // A pending earlier request is cancelled first, so a hit, delivered synchronously, is
        // not overwritten by its later result.
        predictionJob?.cancel()
        // Reading the map also moves this key to most recently used, so hits protect entries from
        // eviction.
        predictionCache[key]?.let { cached ->
            onSuccess(cached)
            return
        }

        predictionJob = scope.launch {
            // A newer request cancels this job while it waits here, so keystrokes 100 ms apart
            // send only the last one, 300 ms after it.
            delay(PREDICTION_DEBOUNCE_MS)
            // Failures are absorbed, so a failed prediction just produces no callback and nothing
            // is cached.
            runCatching {
                val words = DeepSeekClient.predictNextWords(contextTerms)
                // Caching before the callback lets a repeat of the same context be answered
                // synchronously.
                predictionCache[key] = words
                onSuccess(words)
            }
        }
    }

    fun cancelPrediction() {
        predictionJob?.cancel()
        predictionJob = null
    }

    fun cancelGeneration() {
        // Cancelling stops the running job, and because runGeneration also catches cancellation,
        // neither callback fires for it.
        generationJob?.cancel()
        generationJob = null
    }

    fun close() {
        // Cancelling the scope's job cancels every coroutine still running in both tracks.
        scope.cancel()
    }

    private fun <T> runGeneration(
        block: suspend () -> T,
        onSuccess: (T) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        // Cancelling before launching ensures that an older command still in flight cannot deliver
        // its result after the new one starts.
        generationJob?.cancel()
        generationJob = scope.launch {
            try {
                // The result is delivered from the same coroutine, so a job cancelled while block
                // is suspended never reaches onSuccess.
                onSuccess(block())
            } catch (cancelled: CancellationException) {
                // ignore — superseded by a newer command
            } catch (error: Throwable) {
                // Any other Throwable from the client, including runtime errors, is passed to the
                // caller rather than rethrown.
                onError(error)
            }
        }
    }

    private companion object {
        /**
         * The debounce window in milliseconds, measured from the latest prediction request.
         */
        const val PREDICTION_DEBOUNCE_MS = 300L
        const val CACHE_SEPARATOR = "\u001F"
    }
}
