/*
 * Compose screens that let the user browse, inspect, create, clone and order chat-partner scenes.
 * Every screen reads from and writes to PolishSceneSelectionStore directly, and navigation goes
 * back to the caller through callbacks. The market lists all scenes filtered by category and marks
 * those whose ids are in the selected set. The detail screen writes customization edits to the
 * store on each keystroke and adds or removes the scene from that set. The editor creates or
 * clones a scene, and the manage screen edits a local copy of the selected scenes and writes the
 * ordered ids back on save.
 */
package com.brarevan.swords.ui.scenes

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import com.brarevan.swords.core.model.PolishScene
import com.brarevan.swords.core.model.PolishSceneCustomization
import com.brarevan.swords.core.model.PolishSceneLibrary
import com.brarevan.swords.core.store.PolishSceneSelectionStore
import com.brarevan.swords.ui.components.EmptyState
import com.brarevan.swords.ui.components.ScreenHeader
import com.brarevan.swords.ui.components.ScreenScaffold
import com.brarevan.swords.ui.components.SectionTitle
import com.brarevan.swords.ui.components.appCardColors
import com.brarevan.swords.ui.components.appCardShape

/**
 * Lists every scene from the store, narrowed by a category chip, and marks the ones whose id is in
 * the selected set. Tapping a row passes that scene's id to onOpenScene.
 */
@Composable
fun SceneMarketContent(onOpenScene: (String) -> Unit, onManage: () -> Unit, onCreate: () -> Unit) {
    // null stands for the "全部" chip, meaning no category filter. Otherwise it holds a category id
    // from PolishSceneLibrary.categories, which is compared with each scene's chatType.
    var selected by remember { mutableStateOf<String?>(null) }
    // Read once per composition; each row's "已添加" mark is a membership test against this set.
    val selectedIds = PolishSceneSelectionStore.selectedIDs()
    Column(Modifier.fillMaxSize()) {
        ScreenHeader("聊天对象", actions = {
            TextButton(onClick = onCreate) { Text("创建") }
            TextButton(onClick = onManage) { Text("管理") }
        })
        // The chips scroll sideways, so any number of categories fits on one row.
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            FilterChip(selected = selected == null, onClick = { selected = null }, label = { Text("全部") })
            PolishSceneLibrary.categories.forEach { FilterChip(selected = selected == it.id, onClick = { selected = it.id }, label = { Text(it.name) }) }
        }
        Spacer(Modifier.height(8.dp))
        // With selected set to a category id, only scenes whose chatType equals that id remain;
        // with null, every scene remains. A category with no matching scenes gives an empty list
        // and shows no empty-state message.
        val scenes = PolishSceneSelectionStore.allScenes().filter { selected == null || it.chatType == selected }
        LazyColumn(Modifier.fillMaxSize()) {
            // Keying by scene id keeps each row's identity when the filter changes. The ids must
            // be unique, because LazyColumn throws on duplicate keys.
            items(scenes, key = { it.id }) { scene ->
                SceneRow(scene, scene.id in selectedIds) { onOpenScene(scene.id) }
            }
        }
    }
}

/**
 * One tappable card showing the emoji, the bold name and the summary cut to two lines, plus an
 * "已添加" label only when added is true.
 */
@Composable
internal fun SceneRow(scene: PolishScene, added: Boolean, onClick: () -> Unit) {
    Card(onClick = onClick, colors = appCardColors(), shape = appCardShape, elevation = CardDefaults.cardElevation(0.dp), modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
        Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(scene.emoji, style = MaterialTheme.typography.headlineMedium)
            // weight(1f) gives the text column whatever space the emoji and label leave, so a long
            // summary wraps instead of pushing the label off the card.
            Column(Modifier.weight(1f)) {
                Text(scene.name, fontWeight = FontWeight.Bold)
                Text(scene.summary, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, maxLines = 2)
            }
            if (added) Text("已添加", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/**
 * Shows one scene and lets the user edit its appellation and background, reset or clone it, and
 * add it to or remove it from the selected set.
 */
@Composable
fun SceneDetailScreen(id: String, onBack: () -> Unit, onClone: (String) -> Unit) {
    // An unknown id renders a header with "未找到该对象" and returns early, so nothing below ever runs
    // without a scene.
    val scene = PolishSceneSelectionStore.allScenes().firstOrNull { it.id == id } ?: run { ScreenScaffold { ScreenHeader("聊天对象", onBack); EmptyState("未找到该对象") }; return }
    val saved = PolishSceneSelectionStore.customization(scene.id)
    // remember seeds both fields from the stored customization only on first composition. After
    // that they change only through typing or the reset button, never by re-reading the store.
    var appellation by remember { mutableStateOf(saved.appellation) }
    var background by remember { mutableStateOf(saved.background) }
    ScreenScaffold(contentPadding = 16.dp) {
        ScreenHeader(scene.name, onBack)
        LazyColumn(Modifier.weight(1f)) {
            item {
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(scene.emoji, style = MaterialTheme.typography.displaySmall)
                    Text(scene.name, fontWeight = FontWeight.Bold)
                    Text(scene.summary, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    SectionTitle("语气引导")
                    Text(scene.guidance)
                    SectionTitle("对方称呼")
                    // Each keystroke updates the local state for display and writes only this
                    // field to the store at once; these two fields have no separate save step.
                    OutlinedTextField(appellation, { appellation = it; PolishSceneSelectionStore.updateCustomization(scene.id, appellation = it) }, label = { Text("称呼") }, modifier = Modifier.fillMaxWidth())
                    SectionTitle("话题背景")
                    OutlinedTextField(background, { background = it; PolishSceneSelectionStore.updateCustomization(scene.id, background = it) }, label = { Text("背景补充") }, modifier = Modifier.fillMaxWidth(), minLines = 3)
                    // After reset, the stored customization is read back into both fields, because
                    // remember would otherwise keep showing the old text. Clone only hands the
                    // scene id to the caller.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { OutlinedButton(onClick = { PolishSceneSelectionStore.reset(scene.id); PolishSceneSelectionStore.customization(scene.id).let { appellation = it.appellation; background = it.background } }) { Text("重置") }; OutlinedButton(onClick = { onClone(scene.id) }) { Text("克隆") } }
                }
            }
        }
        // The id "general" gets a note and no button, so it cannot be removed here. Any other
        // scene toggles membership by saving the current set with its id removed or added, then
        // navigating back.
        val selected = scene.id in PolishSceneSelectionStore.selectedIDs()
        if (scene.id == "general") Text("通用对象默认启用，不可移除", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(bottom = 16.dp))
        else if (selected) OutlinedButton(onClick = { PolishSceneSelectionStore.save(PolishSceneSelectionStore.selectedIDs() - scene.id); onBack() }, modifier = Modifier.fillMaxWidth()) { Text("从常用移除") }
        else Button(onClick = { PolishSceneSelectionStore.save(PolishSceneSelectionStore.selectedIDs() + scene.id); onBack() }, modifier = Modifier.fillMaxWidth()) { Text("加入常用") }
        Spacer(Modifier.height(16.dp))
    }
}

/**
 * Form for creating a new scene or cloning an existing one; the text fields are local state until
 * the save button is pressed.
 */
@Composable
fun SceneEditorScreen(cloneOf: String?, onBack: () -> Unit, onSaved: () -> Unit) {
    // A null cloneOf, or an id that matches no scene, leaves source null. The screen then opens as a
    // blank create form instead of a clone.
    val source = cloneOf?.let { old -> PolishSceneSelectionStore.allScenes().firstOrNull { it.id == old } }
    var name by remember { mutableStateOf(source?.name.orEmpty()) }; var emoji by remember { mutableStateOf(source?.emoji.orEmpty()) }; var summary by remember { mutableStateOf(source?.summary.orEmpty()) }; var guidance by remember { mutableStateOf(source?.guidance.orEmpty()) }
    // When cloning, appellation and background come from the source's stored customization rather
    // than from the scene itself, so the clone copies what the user saved for the source.
    // Otherwise they start from a default PolishSceneCustomization.
    val current = source?.let { PolishSceneSelectionStore.customization(it.id) } ?: PolishSceneCustomization(); var appellation by remember { mutableStateOf(current.appellation) }; var background by remember { mutableStateOf(current.background) }
    ScreenScaffold(contentPadding = 16.dp) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            ScreenHeader(if (source == null) "新建聊天对象" else "克隆：${source.name}", onBack)
            OutlinedTextField(name, { name = it }, label = { Text("名称") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(emoji, { emoji = it }, label = { Text("Emoji") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(summary, { summary = it }, label = { Text("摘要") }, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(guidance, { guidance = it }, label = { Text("语气指导") }, modifier = Modifier.fillMaxWidth(), minLines = 3)
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(appellation, { appellation = it }, label = { Text("对方称呼") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(background, { background = it }, label = { Text("话题背景") }, modifier = Modifier.fillMaxWidth(), minLines = 2)
            Spacer(Modifier.height(16.dp))
            // Save goes to clone when there is a source and to create otherwise. Only a non-null
            // result triggers onSaved; a null result keeps the form open with the input intact.
            Button(onClick = { val custom = PolishSceneCustomization(appellation, background); val result = if (source != null) PolishSceneSelectionStore.clone(source, name, emoji, summary, guidance, custom) else PolishSceneSelectionStore.create(name, emoji, summary, guidance, customization = custom); if (result != null) onSaved() }, modifier = Modifier.fillMaxWidth()) { Text("保存对象") }
        }
    }
}

/**
 * Edits the ordered list of selected scenes on a local copy and writes it to the store only when
 * 保存 is pressed.
 */
@Composable
fun SceneManageScreen(onBack: () -> Unit) {
    // The MutableState itself is kept so the row items can replace the list, while chosen is the
    // read-only value used for rendering and saving. remember takes the store's list once, on
    // first composition.
    val chosenState = remember { mutableStateOf(PolishSceneSelectionStore.selectedScenes()) }; val chosen by chosenState
    ScreenScaffold { ScreenHeader("聊天对象管理", onBack)
        Box(Modifier.weight(1f)) {
            // An empty selection shows a message instead of the list, but the save button still
            // renders and would save an empty id list.
            if (chosen.isEmpty()) EmptyState("还没有添加任何对象")
            // The rows are the fuller ManageSceneItem: "general" shows a label instead of move and
            // remove buttons.
            else LazyColumn(Modifier.fillMaxSize()) { items(chosen.size, key = ManageSceneKey({ it.id }, chosen), contentType = ManageSceneContentType(ManageSceneNullType, chosen)) { ManageSceneItem(chosen, chosenState)(this, it) } }
        }
        // Saves the ids in the list's current order, so any reordering made in the rows becomes
        // the stored order. This button is the only place on this screen that calls save.
        Button(onClick = { PolishSceneSelectionStore.save(chosen.map { it.id }); onBack() }, modifier = Modifier.fillMaxWidth().padding(16.dp)) { Text("保存") }
    }
}
// Moves the item at index by delta positions; a target outside the list leaves it unchanged.
// A value of extension-function type, so it is called both as list.moveScene(i, d) and moveScene(list, i, d).
internal val moveScene: List<PolishScene>.(Int, Int) -> List<PolishScene> = { index, delta -> val target = index + delta; if (target !in indices) this else toMutableList().apply { add(target, removeAt(index)) } }
