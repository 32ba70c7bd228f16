/*
 * Callable action that replaces the shared scene list with moveScene's result for its index and an
 * offset of -1.
 */
package com.brarevan.swords.ui.scenes

import androidx.compose.runtime.MutableState
import com.brarevan.swords.core.model.PolishScene

class MoveSceneUp(
    private val index: Int,
    private val scenes: MutableState<List<PolishScene>>,
) : () -> Unit {
    override fun invoke() {
        scenes.value = moveScene(scenes.value, index, -1)
    }
}
