/*
 * Exercises the stored state of PolishSceneSelectionStore under Robolectric: which scene ids are
 * selected and in what order, the last scene picked, per-scene customisation fields, and custom
 * scenes made by create or clone. Each test runs after clearDefaults and reads back through the
 * same store, so it checks what a save leaves for the next read.
 */
package com.brarevan.swords.core.store

import com.brarevan.swords.core.model.PolishSceneCustomization
import com.brarevan.swords.core.model.PolishSceneLibrary
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import com.brarevan.swords.clearDefaults
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PolishSceneSelectionStoreTest {
    @Before
    fun clear() = clearDefaults()

    @Test
    fun selectionStartsWithDefaultsAndAlwaysKeepsGeneralFirst() {
        assertEquals(PolishSceneLibrary.defaultSceneIDs, PolishSceneSelectionStore.selectedIDs())
        val others = PolishSceneLibrary.all.map { it.id }.filter { it != "general" }
        // The list holds a duplicate and an unknown id and leaves out general. The read drops both
        // extras, puts general in front and keeps the saved order after it.
        PolishSceneSelectionStore.save(listOf(others[1], others[0], others[1], "missing"))
        assertEquals(listOf("general", others[1], others[0]), PolishSceneSelectionStore.selectedScenes().map { it.id })
        // The last scene is saved by its display name, but it reads back as a scene whose id is
        // checked.
        PolishSceneSelectionStore.saveLastSelectedPolishScene(PolishSceneLibrary.all.first { it.id == others[0] }.name)
        assertEquals(others[0], PolishSceneSelectionStore.lastSelectedPolishScene()?.id)
    }

    @Test
    fun customisationUpdatesOneFieldAndResets() {
        // Each update sets only the named field and trims it, so the second call leaves the
        // appellation from the first call in place.
        PolishSceneSelectionStore.updateCustomization("general", appellation = " 小王 ")
        PolishSceneSelectionStore.updateCustomization("general", background = "大学同学")
        assertEquals(PolishSceneCustomization("小王", "大学同学"), PolishSceneSelectionStore.customization("general"))
        PolishSceneSelectionStore.reset("general")
        assertEquals(PolishSceneCustomization(), PolishSceneSelectionStore.customization("general"))
    }

    @Test
    fun createAndCloneAddSelectedCustomScenes() {
        val source = PolishSceneLibrary.all.first { it.dimensions != null && it.id != "general" }
        // A name that differs from a library scene's name only by letter case is refused with
        // null.
        assertNull(PolishSceneSelectionStore.create(source.name.uppercase(), "x", "s", "g", customization = PolishSceneCustomization()))
        // The clone takes its emoji and dimensions from the source. It is selected, appended last
        // to allScenes and keeps the customisation passed in.
        val clone = PolishSceneSelectionStore.clone(source, " 老同学 ", " ", "s", "g", PolishSceneCustomization(appellation = "老李"))
        assertNotNull(clone!!)
        assertEquals(source.emoji, clone.emoji)
        assertEquals(source.dimensions, clone.dimensions)
        assertTrue(clone.id.startsWith("custom-"))
        assertTrue(clone.id in PolishSceneSelectionStore.selectedIDs())
        assertEquals(clone, PolishSceneSelectionStore.allScenes().last())
        assertEquals("老李", PolishSceneSelectionStore.customization(clone.id).appellation)
        // Creating a scene with the clone's name without the spaces is refused. So the clone's
        // name was stored trimmed and must be unique.
        assertNull(PolishSceneSelectionStore.create("老同学", "x", "s", "g", customization = PolishSceneCustomization()))
    }
}
