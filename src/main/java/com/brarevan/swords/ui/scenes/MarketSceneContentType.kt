/*
 * Adapts a per-scene content type function to an index lookup into items; out-of-range indexes
 * throw.
 */
package com.brarevan.swords.ui.scenes

import com.brarevan.swords.core.model.PolishScene

/** Market-scene row content type. */
class MarketSceneContentType(
    private val contentType: (PolishScene) -> Any?,
    private val items: List<PolishScene>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
