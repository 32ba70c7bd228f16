/*
 * Ties the release of a KeyboardFeedback to the cleanup of a Compose disposable effect.
 */
package com.brarevan.swords.ui.settings

import androidx.compose.runtime.DisposableEffectResult
import com.brarevan.swords.ime.feedback.KeyboardFeedback

class KeyboardFeedbackDisposable(
    private val feedback: KeyboardFeedback,
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        feedback.release()
    }
}
