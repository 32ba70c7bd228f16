/*
 * Builds the persona screens: a market list filtered by category chips, a detail page that shows a
 * persona's prompt and adds it to or removes it from the chosen set, and a manage page that
 * reorders that set. All three read the catalogue from PersonaLibrary and the chosen ids or
 * personas from PersonaSelectionStore. The detail and manage pages write back by passing a whole
 * id list to PersonaSelectionStore.save and then calling onBack. List rows come from item-content
 * helpers that get the list and a row index; the manage page also hands them its mutable working
 * copy.
 */
package com.brarevan.swords.ui.personas

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brarevan.swords.core.model.Persona
import com.brarevan.swords.core.model.PersonaLibrary
import com.brarevan.swords.core.store.PersonaSelectionStore
import com.brarevan.swords.ui.components.EmptyState
import com.brarevan.swords.ui.components.ScreenHeader
import com.brarevan.swords.ui.components.ScreenScaffold
import com.brarevan.swords.ui.components.appCardColors
import com.brarevan.swords.ui.components.appCardShape

// The persona screens mirror the scene screens in ui/scenes/SceneScreens.kt; their list rows are the
// item pieces in this package.

@Composable
fun PersonaMarketContent(onOpenPersonaDetail: (String) -> Unit, onOpenMyPersonas: () -> Unit) {
    // Null stands for the "all" chip. Any other value is a category id compared with categoryID.
    var selected by remember { mutableStateOf<Int?>(null) }
    // Read once per composition and passed to every row, so rows can mark personas already in the
    // chosen set.
    val selectedIds = PersonaSelectionStore.selectedIDs()
    Column(Modifier.fillMaxSize()) {
        ScreenHeader("聊天风格", actions = { TextButton(onClick = onOpenMyPersonas) { Text("管理") } })
        // The chips scroll sideways when they are wider than the screen. The first chip is lit
        // only while the filter is null.
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            FilterChip(selected = selected == null, onClick = { selected = null }, label = { Text("全部") })
            // One chip per category. Tapping a chip sets the filter to that category's id, and
            // tapping the lit chip again leaves it lit, so "all" is the only way back.
            PersonaLibrary.categories.forEach { FilterChip(selected = selected == it.id, onClick = { selected = it.id }, label = { Text(it.name) }) }
        }
        Spacer(Modifier.height(8.dp))
        // Recomputed on each composition. With selected = 2, only personas whose categoryID is 2
        // remain; with null, the whole catalogue remains.
        val personas = PersonaLibrary.all.filter { selected == null || it.categoryID == selected }
        LazyColumn(Modifier.fillMaxSize()) {
            // Keys come from a lambda that reads each persona's id. The content type comes from
            // PersonaMarketNoContentType, which returns null for every item.
            items(personas.size, key = PersonaMarketKeyFunction({ (it as Persona).id }, personas), contentType = PersonaMarketContentTypeFunction(PersonaMarketNoContentType, personas)) {
                // Builds the row content from the filtered list, the chosen ids and the open
                // callback, then invokes it with this item scope and the row index.
                PersonaMarketItemContent(personas, selectedIds, onOpenPersonaDetail)(this, it)
            }
        }
    }
}

@Composable
internal fun PersonaRow(persona: Persona, selected: Boolean, onClick: () -> Unit) {
    // A clickable, flat card across the full width; the whole card is the tap target.
    Card(onClick = onClick, colors = appCardColors(), shape = appCardShape, elevation = CardDefaults.cardElevation(0.dp), modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
        Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(persona.emoji, style = MaterialTheme.typography.headlineMedium)
            // weight(1f) lets the text column take the width left over, which keeps the optional
            // marker at the row's end.
            Column(Modifier.weight(1f)) {
                Text(persona.name, fontWeight = FontWeight.Bold)
                Text(persona.summary, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, maxLines = 2)
            }
            // The marker appears only for personas already in the chosen set.
            if (selected) Text("已添加", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
        }
    }
}

@Composable
fun PersonaDetailScreen(id: String, onBack: () -> Unit) {
    // When no persona has this id, an empty state is drawn. The non-local return, allowed because
    // run is inline, then skips the rest of the screen.
    val persona = PersonaLibrary.all.firstOrNull { it.id == id } ?: run { ScreenScaffold { ScreenHeader("聊天风格", onBack); EmptyState("未找到该风格") }; return }
    // Kept so the item can compare against it: isCustomized is true whenever the edited prompt
    // differs from this default.
    val defaultPrompt = PersonaSelectionStore.defaultPrompt(persona)
    // The field starts from the stored prompt; it is written only by the item's save button.
    val prompt = remember { mutableStateOf(PersonaSelectionStore.prompt(persona)) }
    ScreenScaffold(contentPadding = 16.dp) {
        ScreenHeader(persona.name, onBack)
        LazyColumn(Modifier.weight(1f)) {
            // The single item scrolls inside the weighted LazyColumn, while the add or remove
            // button below stays fixed.
            item { PersonaDetailItemContent(persona, onBack, prompt, defaultPrompt, isCustomized = prompt.value != defaultPrompt) }
        }
        // Membership is read at composition time and decides which of the two buttons is drawn.
        val selected = persona.id in PersonaSelectionStore.selectedIDs()
        // Each button reads selectedIDs() again at click time, saves that list without or with
        // this id, and goes back. The add button appears only when the id is absent, so adding
        // from here never repeats an id.
        if (selected) OutlinedButton(onClick = { PersonaSelectionStore.save(PersonaSelectionStore.selectedIDs() - persona.id); onBack() }, modifier = Modifier.fillMaxWidth()) { Text("从常用移除") }
        else Button(onClick = { PersonaSelectionStore.save(PersonaSelectionStore.selectedIDs() + persona.id); onBack() }, modifier = Modifier.fillMaxWidth()) { Text("加入常用") }
        Spacer(Modifier.height(16.dp))
    }
}

@Composable
fun PersonaManageScreen(onBack: () -> Unit) {
    // A working copy of the shown slots; moves and removals stay local until Save.
    val personas = remember { mutableStateOf(PersonaSelectionStore.selectedPersonas()) }
    ScreenScaffold { ScreenHeader("聊天风格管理", onBack)
        Box(Modifier.weight(1f)) {
            val list = personas.value
            // Shown when the working copy is empty, whether the store held no personas or the rows
            // removed them all.
            if (list.isEmpty()) EmptyState("还没有添加任何风格")
            else LazyColumn(Modifier.fillMaxSize()) {
                // Keys come from each persona's id through the lambda, and every row gets the null
                // content type.
                items(list.size, key = PersonaManageKeyFunction({ (it as Persona).id }, list), contentType = PersonaManageContentTypeFunction(PersonaManageNoContentType, list)) {
                    // The item content gets both the current list and the state holder, so row
                    // actions can replace personas.value and recompose this list.
                    PersonaManageItemContent(list, personas)(this, it)
                }
            }
        }
        // Saves the ids in the working copy's current order, then goes back. Leaving by the
        // header's back action never calls save here, so the edits are dropped.
        Button(onClick = { PersonaSelectionStore.save(personas.value.map { it.id }); onBack() }, modifier = Modifier.fillMaxWidth().padding(16.dp)) { Text("保存") }
    }
}

// Moves the item at index by delta positions; a target outside the list leaves it unchanged. A value
// of extension-function type, so MoveUpAction calls it as list.move(i, d) and MoveDownAction as
// move(list, i, d).
internal val move: List<Persona>.(Int, Int) -> List<Persona> = { index, delta -> val target = index + delta; if (target !in indices) this else toMutableList().apply { add(target, removeAt(index)) } }
