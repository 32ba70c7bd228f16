package com.brarevan.swords.ui.personas

import androidx.compose.runtime.MutableState
import com.brarevan.swords.core.model.Persona

// Moves the persona at [index] one place further down the list.
internal class MoveDownAction(
    private val index: Int,
    private val personas: MutableState<List<Persona>>
) : () -> Unit {
    override fun invoke() {
        // Assigns a new list instead of mutating the old one, so readers of this state recompose.
        personas.value = move(personas.value, index, 1)
    }
}
