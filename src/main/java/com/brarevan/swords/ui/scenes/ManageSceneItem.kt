/*
 * Draws the management row for items[index] and finds that scene's live position in the shared
 * scenes state. Rows other than the general scene get move and remove buttons whose actions
 * replace scenes.value, while the general scene gets only a label.
 */
package com.brarevan.swords.ui.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brarevan.swords.core.model.PolishScene

/** Manage-scene row item. */
class ManageSceneItem(
    private val items: List<PolishScene>,
    private val scenes: MutableState<List<PolishScene>>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val scene = items[index]
        // The position comes from scenes.value, not from index; indexOf matches by equality and
        // gives -1 if the scene is absent, which keeps the up button disabled.
        val currentIndex = scenes.value.indexOf(scene)
        val isGeneral = scene.id == "general"
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(text = scene.emoji, style = MaterialTheme.typography.headlineSmall)
            Text(text = scene.name, modifier = Modifier.weight(1f))
            if (!isGeneral) {
                // Keyed on currentIndex because the action captures the index when it is built, so
                // after a reorder a fresh action targets the new position.
                val moveUp = remember(currentIndex) { MoveSceneUp(currentIndex, scenes) }
                TextButton(onClick = moveUp, enabled = currentIndex > 0) { Text("\u2191") }
                val moveDown = remember(currentIndex) { SceneMoveDownAction(currentIndex, scenes) }
                // Disabled on the last row; for example, with three scenes the row at index 2
                // cannot move down.
                TextButton(onClick = moveDown, enabled = currentIndex < scenes.value.size - 1) { Text("\u2193") }
                val remove = remember(scene) { SceneRemoveAction(scene, scenes) }
                TextButton(onClick = remove) { Text("\u5220\u9664") }
            } else {
                Text("\u9ed8\u8ba4", style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
