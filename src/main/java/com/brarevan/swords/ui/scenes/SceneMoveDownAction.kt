/*
 * Button action that replaces scenes.value with the list from moveScene at the captured index,
 * using offset 1.
 */
package com.brarevan.swords.ui.scenes

import androidx.compose.runtime.MutableState
import com.brarevan.swords.core.model.PolishScene

/** Scene move-down button. */
internal class SceneMoveDownAction(
    private val index: Int,
    private val scenes: MutableState<List<PolishScene>>,
) : () -> Unit {
    override fun invoke() {
        scenes.value = scenes.value.moveScene(index, 1)
    }
}
