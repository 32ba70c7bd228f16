/*
 * Shows one scene's details as content inside a lazy list item and lets the user edit and save a
 * customization for it. The emoji, name, summary, guidance and optional taboo list are read from
 * the scene. The two text fields write straight into caller-owned appellation and background
 * states. The primary button stores those values with the scene id through
 * PolishSceneSelectionStore, then calls onBack; the secondary button passes the scene id to
 * onClone.
 */
package com.brarevan.swords.ui.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brarevan.swords.core.model.PolishScene
import com.brarevan.swords.core.model.PolishSceneCustomization
import com.brarevan.swords.core.store.PolishSceneSelectionStore
import com.brarevan.swords.ui.components.SectionTitle

/**
 * Keeps no text state of its own: edits live in appellation and background, which the caller
 * creates and owns, so the caller sees every keystroke.
 */
class SceneDetailItem(
    private val scene: PolishScene,
    private val onBack: () -> Unit,
    private val onClone: (String) -> Unit,
    private val appellation: MutableState<String>,
    private val background: MutableState<String>,
) {
    /**
     * As a LazyItemScope extension it can only be called inside a lazy list item block, and it
     * emits its rows, cards and fields as plain siblings with no wrapping column, leaving their
     * layout to that block.
     */
    @Composable
    fun LazyItemScope.Content() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(scene.emoji, style = MaterialTheme.typography.displaySmall)
            Column(
                Modifier.padding(start = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(scene.name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                Text(
                    scene.summary,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        Spacer(Modifier.height(16.dp))
        SectionTitle("沟通要求")
        Card(
            Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
        ) { Text(scene.guidance, modifier = Modifier.padding(12.dp)) }
        // The taboo heading and text are skipped when the list is empty; otherwise items are
        // joined with the Chinese enumeration comma, so [a, b] shows as a、b.
        if (scene.taboos.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            SectionTitle("注意避免")
            Text(scene.taboos.joinToString("、"), style = MaterialTheme.typography.bodyMedium)
        }
        Spacer(Modifier.height(16.dp))
        SectionTitle("称谓与背景")
        OutlinedTextField(
            value = appellation.value,
            onValueChange = { appellation.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("称谓（例如：尊敬的张总）") },
            singleLine = true,
        )
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = background.value,
            onValueChange = { background.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("自动背景（根据场景自动或可手动填写）") },
            minLines = 2,
        )
        Spacer(Modifier.height(8.dp))
        // The save runs before onBack and reads the shared states at click time, so it stores
        // exactly what the fields show.
        Button(
            onClick = {
                PolishSceneSelectionStore.save(
                    PolishSceneCustomization(
                        appellation = appellation.value,
                        background = background.value,
                    ),
                    sceneID = scene.id,
                )
                onBack()
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("设为微调场景") }
        Spacer(Modifier.height(8.dp))
        // Only the scene id is passed on; unsaved edits in the two fields are not included.
        OutlinedButton(
            onClick = { onClone(scene.id) },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("复制到个人场景") }
        Spacer(Modifier.height(16.dp))
    }
}
