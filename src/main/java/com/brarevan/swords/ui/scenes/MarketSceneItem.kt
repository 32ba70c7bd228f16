/*
 * Renders the market list row for items[index] and marks it selected when its id is in
 * selectedIds. A click passes the scene id to onOpenScene.
 */
package com.brarevan.swords.ui.scenes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.brarevan.swords.core.model.PolishScene

/** Lazy market-scene item. */
class MarketSceneItem(
    private val items: List<PolishScene>,
    private val selectedIds: Set<String>,
    private val onOpenScene: (String) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val scene = items[index]
        val selected = scene.id in selectedIds
        // Rebuilt only when the callback or the scene changes.
        val onClick = remember(onOpenScene, scene) { SceneOpenAction(onOpenScene, scene) }
        SceneRow(scene, selected, onClick)
    }
}
