/*
 * Remove action bound to one scene.
 */
package com.brarevan.swords.ui.scenes

import androidx.compose.runtime.MutableState
import com.brarevan.swords.core.model.PolishScene

/** Scene remove button. */
internal class SceneRemoveAction(
    private val scene: PolishScene,
    private val scenes: MutableState<List<PolishScene>>,
) : () -> Unit {
    override fun invoke() {
        // Minus drops only the first equal element and returns a new list.
        scenes.value = scenes.value - scene
    }
}
