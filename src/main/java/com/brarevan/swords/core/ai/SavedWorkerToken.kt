/*
 * Holds a worker token value together with its expiry, stored as a Long in seconds.
 */
package com.brarevan.swords.core.ai

data class SavedWorkerToken(
    val value: String,
    val expiresAtSeconds: Long,
)
