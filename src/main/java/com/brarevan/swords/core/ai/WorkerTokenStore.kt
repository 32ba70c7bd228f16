package com.brarevan.swords.core.ai

/** Where WorkerAuthClient keeps its registered token. */
interface WorkerTokenStore {
    fun load(): SavedWorkerToken?
    fun save(token: SavedWorkerToken)
    fun clear()
}
