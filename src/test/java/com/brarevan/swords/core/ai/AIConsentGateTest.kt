/*
 * Checks that the AI client refuses requests until data-sharing consent is granted, that denying
 * consent also switches next-word prediction off, and that a legacy stored consent date counts as
 * granted.
 */
package com.brarevan.swords.core.ai

import com.brarevan.swords.core.store.AIDataSharingConsentStore
import com.brarevan.swords.clearDefaults
import com.brarevan.swords.core.store.AINextWordPredictionSettings
import com.brarevan.swords.core.store.SharedDefaults
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AIConsentGateTest {
    /**
     * Every test starts from emptied shared defaults, so no consent status carries over between
     * tests.
     */
    @Before
    fun clear() = clearDefaults()

    @Test
    fun requestsNeedConsentAndDenyingTurnsPredictionOff() {
        // With cleared defaults no consent exists, so the call must fail with the ConsentRequired
        // object; runCatching captures the exception so it can be compared instead of failing the
        // test.
        val refused = runCatching { runBlocking { DeepSeekClient.predictNextWords(listOf("你好")) } }
        assertSame(DeepSeekException.ConsentRequired, refused.exceptionOrNull())

        AINextWordPredictionSettings.isEnabled = true
        AIDataSharingConsentStore.deny()
        assertEquals(AIDataSharingConsentStore.Status.DENIED, AIDataSharingConsentStore.status)
        assertFalse(AINextWordPredictionSettings.isEnabled)
        val denied = runCatching { runBlocking { DeepSeekClient.generateGreetings("打招呼") } }
        assertSame(DeepSeekException.ConsentRequired, denied.exceptionOrNull())
    }

    @Test
    fun legacyPrivacyConsentMigratesToGranted() {
        SharedDefaults.shared.edit().putLong("privacyConsentDate", 42L).commit()
        assertEquals(AIDataSharingConsentStore.Status.GRANTED, AIDataSharingConsentStore.status)
        assertEquals(42L, AIDataSharingConsentStore.consentDate)
    }
}
