/*
 * Removes a persona by writing into the state a copy of the list without its first equal entry.
 */
package com.brarevan.swords.ui.personas

import androidx.compose.runtime.MutableState
import com.brarevan.swords.core.model.Persona

internal class RemovePersonaAction(
    private val persona: Persona,
    private val personas: MutableState<List<Persona>>
) : () -> Unit {
    override fun invoke() {
        personas.value = personas.value - persona
    }
}
