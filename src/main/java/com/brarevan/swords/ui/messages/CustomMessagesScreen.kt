/*
 * Shows the user's custom phrases as a list filtered by group, and lets them add, edit and delete
 * phrases through CustomMessageStore. The screen keeps its own copy of the store's messages in
 * state. Each write (add, update, delete) goes to the store first and then calls reload, which
 * re-reads the list and clears the group filter if that group has no message left. Group chips are
 * re-read from the store whenever the message list changes. One editor dialog serves both adding
 * (no initial message) and editing, and hands the parsed text, tags and group back to the caller
 * to save.
 */
package com.brarevan.swords.ui.messages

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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brarevan.swords.core.model.CustomMessage
import com.brarevan.swords.core.store.CustomMessageStore
import com.brarevan.swords.ui.components.EmptyState
import com.brarevan.swords.ui.components.ScreenHeader
import com.brarevan.swords.ui.components.ScreenScaffold
import com.brarevan.swords.ui.components.appCardColors
import com.brarevan.swords.ui.components.appCardShape

/**
 * 自定义短语：分组 chip 筛选 + 卡片列表 + 新建/编辑对话框。
 */
@Composable
fun CustomMessagesScreen(onBack: () -> Unit) {
    // null means no filter, which is the "全部" chip.
    val selectedGroup = remember { mutableStateOf<String?>(null) }
    // A snapshot of the store. It changes only when reload assigns a fresh list, so store writes
    // made elsewhere are not seen until then.
    val messages = remember { mutableStateOf(CustomMessageStore.allMessages()) }
    // The message whose edit dialog is open; null when no edit dialog is shown.
    val editing = remember { mutableStateOf<CustomMessage?>(null) }
    val showAdd = remember { mutableStateOf(false) }
    // Keyed on the message list, so the chips are fetched again after each reload and not on every
    // recomposition.
    val groups = remember(messages.value) { CustomMessageStore.allGroups() }

    // Recomputed on each recomposition. The group match is exact string equality: with the filter
    // "工作", a message in "工作 " (trailing space) is hidden.
    val visible = messages.value.filter { m -> selectedGroup.value == null || m.group == selectedGroup.value }

    ScreenScaffold {
        Box(modifier = Modifier.fillMaxSize()) {
            Column(modifier = Modifier.fillMaxSize()) {
                ScreenHeader(title = "自定义短语", onBack = onBack)

                // 分组筛选 chip 行（横向可滚动）
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    FilterChip(
                        selected = selectedGroup.value == null,
                        onClick = { selectedGroup.value = null },
                        label = { Text("全部") },
                    )
                    groups.forEach { group ->
                        FilterChip(
                            selected = selectedGroup.value == group,
                            onClick = { selectedGroup.value = group },
                            label = {
                                Text(group, style = MaterialTheme.typography.labelSmall)
                            },
                        )
                    }
                }

                Spacer(Modifier.height(8.dp))

                // Reached both when the store has no messages and when the chosen group matches
                // none.
                if (visible.isEmpty()) {
                    EmptyState(text = "这个分组还没有短语，点右下角添加")
                } else {
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        // Keying by id keeps each card's identity stable across reloads;
                        // LazyColumn fails if two messages share an id.
                        items(visible, key = { it.id }) { m ->
                            MessageCard(
                                message = m,
                                onClick = { editing.value = m },
                                onDelete = {
                                    CustomMessageStore.delete(m.id)
                                    reload(messages, selectedGroup)
                                },
                            )
                        }
                        // Empty space after the last card, so the list can scroll it out from
                        // under the bottom-end add button.
                        item { Spacer(Modifier.height(80.dp)) }
                    }
                }
            }

            // 新建按钮
            FloatingActionButton(
                onClick = { showAdd.value = true },
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(24.dp),
            ) {
                Text("+")
            }
        }
    }

    // 新建对话框
    if (showAdd.value) {
        // initial = null makes the dialog start with empty fields and the title "新建短语".
        MessageEditorDialog(
            initial = null,
            groups = groups,
            onDismiss = { showAdd.value = false },
            onSave = { text, tags, group ->
                CustomMessageStore.add(text, tags, group)
                showAdd.value = false
                reload(messages, selectedGroup)
            },
        )
    }

    // 编辑对话框
    editing.value?.let { m ->
        MessageEditorDialog(
            initial = m,
            groups = groups,
            onDismiss = { editing.value = null },
            onSave = { text, tags, group ->
                CustomMessageStore.update(m.id, text, tags, group)
                editing.value = null
                reload(messages, selectedGroup)
            },
        )
    }
}

/**
 * Must run after every store write, because the screen never reads the store on its own after the
 * first composition.
 */
private fun reload(
    messages: MutableState<List<CustomMessage>>,
    selectedGroup: MutableState<String?>,
) {
    // Assigning a new list triggers recomposition and also refreshes the remembered group list.
    messages.value = CustomMessageStore.allMessages()
    // 选中的分组已无短语时，回到全部
    if (selectedGroup.value != null && messages.value.none { it.group == selectedGroup.value }) {
        // Example: the filter is "A" and its only message is deleted. none{} is then true, so the
        // filter falls back to showing all messages instead of an empty group.
        selectedGroup.value = null
    }
}

@Composable
private fun MessageCard(
    message: CustomMessage,
    onClick: () -> Unit,
    onDelete: () -> Unit,
) {
    // The whole card is clickable and opens the editor. Delete is a separate button inside it.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp),
        onClick = onClick,
        shape = appCardShape,
        colors = appCardColors(),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // weight(1f) gives the text column all the width the delete button does not use, so
            // the button stays at the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(text = message.text, style = MaterialTheme.typography.bodyLarge)
                // Cards with no tags skip both the spacer and the chip row, so untagged cards stay
                // compact.
                if (message.tags.isNotEmpty()) {
                    Spacer(Modifier.height(6.dp))
                    // A plain Row that neither wraps nor scrolls, so a long tag list is squeezed
                    // into the card's width.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        message.tags.forEach { t ->
                            Card(
                                colors = CardDefaults.cardColors(
                                    containerColor = MaterialTheme.colorScheme.secondaryContainer,
                                ),
                            ) {
                                Text(
                                    text = t,
                                    style = MaterialTheme.typography.labelSmall,
                                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                                )
                            }
                        }
                    }
                }
            }
            // Deletes through the caller's callback, which writes to the store and reloads.
            TextButton(onClick = onDelete) { Text("删除") }
        }
    }
}

/**
 * Collects text, tags and group for one phrase. It does not write to the store; saving is left to
 * onSave.
 */
@Composable
private fun MessageEditorDialog(
    initial: CustomMessage?,
    groups: List<String>,
    onDismiss: () -> Unit,
    onSave: (text: String, tags: List<String>, group: String) -> Unit,
) {
    // remember has no key, so the fields are seeded from initial only once, when the dialog enters
    // composition. A different initial does not reset them while the dialog stays shown.
    val text = remember { mutableStateOf(initial?.text ?: "") }
    // Tags are joined with spaces, which the save parser splits on again, so unedited tags come
    // back unchanged.
    val tagsText = remember { mutableStateOf(initial?.tags?.joinToString(" ") ?: "") }
    // New phrases default to the group "未分组". The group is free text and is saved as typed, with
    // no trimming.
    val group = remember { mutableStateOf(initial?.group ?: "未分组") }

    // Dismissing the dialog, either by tapping outside it or by pressing 取消, only calls onDismiss
    // and discards the edits.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (initial == null) "新建短语" else "编辑短语") },
        text = {
            Column {
                OutlinedTextField(
                    value = text.value,
                    onValueChange = { text.value = it },
                    label = { Text("短语文本") },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 2,
                )
                Spacer(Modifier.height(8.dp))
                // Accepts spaces, ASCII commas and full-width commas as separators. The split
                // happens only when the user saves.
                OutlinedTextField(
                    value = tagsText.value,
                    onValueChange = { tagsText.value = it },
                    label = { Text("标签（空格或逗号分隔）") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )
                Spacer(Modifier.height(8.dp))
                // Typing a new group name here creates that group once the phrase is saved,
                // because the chips come from the store.
                OutlinedTextField(
                    value = group.value,
                    onValueChange = { group.value = it },
                    label = { Text("分组") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    val parsed = tagsText.value
                        .split(" ", "，", ",")
                        .map { it.trim() }
                        .filter { it.isNotEmpty() }
                    onSave(text.value, parsed, group.value)
                },
                enabled = text.value.isNotBlank(),
            ) { Text("保存") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("取消") }
        },
    )
}
