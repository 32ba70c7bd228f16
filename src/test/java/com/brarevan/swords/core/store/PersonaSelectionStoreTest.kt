/*
 * Checks PersonaSelectionStore against PersonaLibrary under Robolectric. A saved selection of
 * persona ids reads back in slot order and is padded with default personas to nine entries with no
 * duplicates. A per-persona custom prompt is trimmed when saved and replaced when the default
 * prompt is saved back.
 */
package com.brarevan.swords.core.store

import com.brarevan.swords.core.model.PersonaLibrary
import org.junit.Assert.assertEquals
import com.brarevan.swords.clearDefaults
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PersonaSelectionStoreTest {
    @Before
    fun clear() = clearDefaults()

    @Test
    fun selectionIsPaddedWithDefaultsAndKeepsSlotOrder() {
        val defaults = PersonaLibrary.all.filter { it.isDefault }.map { it.id }
        // With nothing saved, the shown list is the first nine default personas in library order.
        assertEquals(defaults.take(9), PersonaSelectionStore.selectedPersonas().map { it.id })

        val extra = PersonaLibrary.all.first { !it.isDefault }.id
        PersonaSelectionStore.save(listOf(defaults[2], defaults[0]))
        // The second save replaces the first, but ids kept from it hold their earlier slots:
        // defaults[2] stays before defaults[0] even though the set lists them the other way round.
        // The new library id goes after them, and the id not in the library is dropped.
        PersonaSelectionStore.save(setOf(defaults[0], defaults[2], extra, "unknown"))
        val shown = PersonaSelectionStore.selectedPersonas().map { it.id }
        assertEquals(listOf(defaults[2], defaults[0], extra), shown.take(3))
        assertEquals(9, shown.size)
        // Padding skips ids already chosen, so no persona appears twice among the nine.
        assertEquals(shown.size, shown.toSet().size)
    }

    @Test
    fun customPromptIsKeptUntilClearedOrSetToDefault() {
        val persona = PersonaLibrary.all.first()
        val default = PersonaSelectionStore.defaultPrompt(persona)
        PersonaSelectionStore.save("  说话更简短  ", persona)
        assertEquals("说话更简短", PersonaSelectionStore.prompt(persona))
        PersonaSelectionStore.save(default, persona)
        assertEquals(default, PersonaSelectionStore.prompt(persona))
    }
}
