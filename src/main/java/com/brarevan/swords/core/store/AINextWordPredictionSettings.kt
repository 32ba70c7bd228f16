/*
 * Stores the AI next-word prediction switch and a reset handshake for candidate learning. A reset
 * request is a fresh random ID. A consumer reads the pending ID, clears its learning, then marks
 * that ID handled. The ID then stops being pending until a new request replaces it.
 */
package com.brarevan.swords.core.store

import android.content.SharedPreferences

import java.util.UUID

object AINextWordPredictionSettings {
    private const val isEnabledKey = "aiNextWordPredictionEnabled"
    private const val learningResetRequestKey = "candidateLearningResetRequest"
    private const val handledLearningResetRequestKey = "handledCandidateLearningResetRequest"

    private val prefs: SharedPreferences = SharedDefaults.shared

    var isEnabled: Boolean
        get() = if (prefs.contains(isEnabledKey)) prefs.getBoolean(isEnabledKey, false) else false
        set(value) {
            prefs.edit().putBoolean(isEnabledKey, value).apply()
        }

    fun requestCandidateLearningReset() {
        prefs.edit().putString(learningResetRequestKey, UUID.randomUUID().toString()).apply()
    }

    fun getPendingCandidateLearningResetRequest(): String? {
        val requestId = prefs.getString(learningResetRequestKey, null) ?: return null
        // Comparing IDs instead of a flag keeps a newer request pending even if an older ID was
        // marked handled afterwards.
        return if (requestId == prefs.getString(handledLearningResetRequestKey, null)) null else requestId
    }

    fun markCandidateLearningResetHandled(request: String) {
        prefs.edit().putString(handledLearningResetRequestKey, request).apply()
    }
}
