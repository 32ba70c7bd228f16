/*
 * Maps a list index to the key function's result for that scene in items.
 */
package com.brarevan.swords.ui.scenes

import com.brarevan.swords.core.model.PolishScene

/** Market-scene row key. */
class MarketSceneKey(
    private val key: (PolishScene) -> Any,
    private val items: List<PolishScene>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
