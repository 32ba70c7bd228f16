package com.brarevan.swords.ui.personas

import androidx.compose.runtime.MutableState

import com.brarevan.swords.core.model.Persona

private fun PersonaMoveUpAction(
    index: Int,
    personas: MutableState<List<Persona>>
) {
    // Assigning a new list to value, rather than mutating, lets state observers see the change.
    personas.value = personas.value.move(index, -1)
}
