/*
 * Shows one persona's details inside a lazy list item: a header with the emoji, name and category,
 * then the summary, an editable prompt, a restore button, a save button and the sample phrase
 * cards. The prompt text lives in a MutableState that the caller owns, so edits outlive this
 * composable only as long as the caller keeps that state. Restoring writes defaultPrompt back into
 * the same state. Saving passes the current prompt and the persona to PersonaSelectionStore.save
 * and then calls onBack.
 */
package com.brarevan.swords.ui.personas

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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.brarevan.swords.core.model.Persona
import com.brarevan.swords.core.store.PersonaSelectionStore
import com.brarevan.swords.ui.components.SectionTitle

/**
 * isCustomized comes from the caller and only decides whether the restore button is enabled; this
 * function never compares prompt with defaultPrompt itself.
 */
@Composable
internal fun LazyItemScope.PersonaDetailItemContent(
    persona: Persona,
    onBack: () -> Unit,
    prompt: MutableState<String>,
    defaultPrompt: String,
    isCustomized: Boolean
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(persona.emoji, style = MaterialTheme.typography.displaySmall)
        Column(modifier = Modifier.padding(start = 12.dp)) {
            Text(persona.name, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Text(
                persona.categoryName,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
    Spacer(Modifier.height(12.dp))
    Text(persona.summary, style = MaterialTheme.typography.bodyMedium)

    Spacer(Modifier.height(16.dp))
    SectionTitle("提示词（发给 AI）")
    // Each keystroke writes straight into the caller's state, so the caller sees the edits before
    // anything is saved.
    OutlinedTextField(
        value = prompt.value,
        onValueChange = { prompt.value = it },
        modifier = Modifier.fillMaxWidth(),
        minLines = 4
    )

    Row {
        // Because isCustomized is a plain parameter, this button's enabled state changes only when
        // the caller recomposes with a new value.
        TextButton(
            onClick = { prompt.value = defaultPrompt },
            enabled = isCustomized
        ) { Text("恢复默认用语") }
    }

    // The save runs before onBack, so the store already holds the prompt when the screen is left.
    Button(
        onClick = {
            PersonaSelectionStore.save(prompt.value, persona)
            onBack()
        },
        modifier = Modifier.fillMaxWidth()
    ) {
        Text("设为发 AI 时使用")
    }

    Spacer(Modifier.height(16.dp))
    SectionTitle("话术样例")
    // Each phrase gets its own card, and an empty list leaves the section title with no cards
    // under it.
    persona.samplePhrases.forEach { phrase ->
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant
            )
        ) { Text(phrase, modifier = Modifier.padding(12.dp)) }
    }
    Spacer(Modifier.height(16.dp))
}
