/*
 * Wraps moving one persona as a no-argument callback that reassigns the list state with
 * move(index, -1).
 */
package com.brarevan.swords.ui.personas

import androidx.compose.runtime.MutableState

import com.brarevan.swords.core.model.Persona

internal class MoveUpAction(
    private val index: Int,
    private val personas: MutableState<List<Persona>>
) : () -> Unit {
    override fun invoke() {
        personas.value = personas.value.move(index, -1)
    }
}
