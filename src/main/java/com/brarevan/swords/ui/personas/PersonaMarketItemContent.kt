/*
 * Renders one persona market row: the item at an index is cast to Persona and marked selected when
 * its id is in selectedIds.
 */
package com.brarevan.swords.ui.personas

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.brarevan.swords.core.model.Persona

class PersonaMarketItemContent(
    private val items: List<Any?>,
    private val selectedIds: Set<String>,
    private val onOpenPersona: (String) -> Unit
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val persona = items[index] as Persona
        val selected = selectedIds.contains(persona.id)
        // The open action is remembered per callback and persona, so it is rebuilt only when
        // either one changes.
        PersonaRow(
            persona,
            selected,
            remember(onOpenPersona, persona) { OpenPersonaAction(onOpenPersona, persona) }
        )
    }
}
