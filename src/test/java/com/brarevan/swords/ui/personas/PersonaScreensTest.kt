/*
 * Drives the style market and the style manager through AppDriver. It checks that an edited
 * prompt, a restored default, a new pick and a reordered, trimmed list are each saved to
 * PersonaSelectionStore.
 */
package com.brarevan.swords.ui.personas

import com.brarevan.swords.core.model.PersonaLibrary
import com.brarevan.swords.core.store.PersonaSelectionStore
import com.brarevan.swords.ui.AppDriver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "zh-w360dp-h2000dp")
class PersonaScreensTest {
    @Test
    fun marketOpensStyleDetailThatSavesPromptAndSelection() {
        val app = AppDriver()
        val persona = PersonaLibrary.all.first()
        app.click("风格")
        app.click(persona.name)
        // The prompt field is found by the default prompt it holds.
        app.type(PersonaSelectionStore.defaultPrompt(persona), "只用短句回答")
        app.click("设为发 AI 时使用")
        assertEquals("只用短句回答", PersonaSelectionStore.prompt(persona))
        // Once this persona is saved as the one in use, its set button is no longer offered.
        assertFalse(app.shows("设为发 AI 时使用"))

        // Back in the detail the stored prompt is shown; restoring the default and saving drops it.
        app.click("风格")
        app.click(persona.name)
        assertTrue(app.shows("只用短句回答"))
        app.click("恢复默认用语")
        app.click("设为发 AI 时使用")
        // Saving after a restore makes the stored prompt equal the default again.
        assertEquals(PersonaSelectionStore.defaultPrompt(persona), PersonaSelectionStore.prompt(persona))

        // The first persona not already selected is added, and it goes to the end of the
        // selection.
        val other = PersonaLibrary.all.first { it.id !in PersonaSelectionStore.selectedIDs() }
        app.click("风格")
        app.click(other.name)
        app.click("加入常用")
        assertEquals(other.id, PersonaSelectionStore.selectedIDs().last())
    }

    @Test
    fun managingStylesReordersRemovesAndSaves() {
        val app = AppDriver()
        val shown = PersonaSelectionStore.selectedPersonas()
        app.click("风格")
        app.click("管理")
        // row makes click pick the button level with that persona's name, so the first row moves
        // down and the third is removed.
        app.click("↓", row = shown[0].name)
        app.click("Remove", row = shown[2].name)
        app.click("保存")
        // IDs are mapped back to the shown personas so that the expected order compares whole
        // objects.
        assertEquals(listOf(shown[1], shown[0]) + shown.drop(3), PersonaSelectionStore.selectedIDs().toList().map { id -> shown.first { it.id == id } })
    }
}
