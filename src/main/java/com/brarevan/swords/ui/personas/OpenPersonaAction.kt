/*
 * A no-argument action that hands the stored persona's id to the open callback.
 */
package com.brarevan.swords.ui.personas

import com.brarevan.swords.core.model.Persona

internal class OpenPersonaAction(
    private val onOpenPersona: (String) -> Unit,
    private val persona: Persona
) : () -> Unit {
    override fun invoke() {
        onOpenPersona.invoke(persona.id)
    }
}
