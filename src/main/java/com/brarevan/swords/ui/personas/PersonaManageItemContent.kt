/*
 * Draws one row of the persona management list: the item at an index is cast to Persona, shown as
 * emoji and name, and given up, down and remove buttons. Each button's action writes a new list
 * into the shared personas state, so all rows read their order from that one source.
 */
package com.brarevan.swords.ui.personas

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
import com.brarevan.swords.core.model.Persona

class PersonaManageItemContent(
    private val items: List<Any?>,
    private val personas: MutableState<List<Persona>>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val persona = items[index] as Persona
        // indexOf matches by equality, so position is where this persona now sits in the state
        // list, not the lazy list index.
        val position = personas.value.indexOf(persona)
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(persona.emoji, style = MaterialTheme.typography.headlineSmall)
            Text(persona.name, modifier = Modifier.weight(1f))
            // Keyed on position because the action captures it. For example, with three personas
            // the row at 2 has up enabled and down disabled, since 2 < 2 fails.
            TextButton(
                onClick = remember(position) { MoveUpAction(position, personas) },
                enabled = position > 0
            ) {
                Text("↑")
            }
            TextButton(
                onClick = remember(position) { MoveDownAction(position, personas) },
                enabled = position < personas.value.size - 1
            ) {
                Text("↓")
            }
            TextButton(
                onClick = remember(persona) { RemovePersonaAction(persona, personas) }
            ) {
                Text("Remove")
            }
        }
    }
}
