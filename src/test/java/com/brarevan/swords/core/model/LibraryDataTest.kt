/*
 * Verifies that the bundled persona and polish-scene data load under both Simplified Chinese and
 * US English locales, with the same persona ids in each language but translated names. The private
 * loaders are reached by reflection and run with the default locale temporarily switched; the
 * finally block restores it even when loading throws.
 */
package com.brarevan.swords.core.model

import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryDataTest {
    /** Runs the libraries' own loaders (asset read, decode, validation) under each locale. */
    @Suppress("UNCHECKED_CAST")
    private fun <T> load(library: Any, loader: String, locale: Locale): List<T> {
        val previous = Locale.getDefault()
        Locale.setDefault(locale)
        try {
            // getDeclaredMethod finds only methods declared on the object's own class, so the
            // loader name must match exactly and the loader must take no parameters.
            val method = library.javaClass.getDeclaredMethod(loader).apply { isAccessible = true }
            return method.invoke(library) as List<T>
        } finally {
            Locale.setDefault(previous)
        }
    }

    @Test
    fun shippedPersonasAndScenesLoadInChineseAndEnglish() {
        for (locale in listOf(Locale.SIMPLIFIED_CHINESE, Locale.US)) {
            val personas = load<Persona>(PersonaLibrary, "loadPersonas", locale)
            assertTrue(personas.count { it.isDefault } >= 9)
            assertTrue(personas.map { it.categoryID }.toSet().size >= 3)
            val scenes = load<PolishScene>(PolishSceneLibrary, "loadScenes", locale)
            assertTrue(scenes.size >= 6)
            assertTrue(scenes.any { it.id == "general" && it.isEnabledByDefault })
            assertTrue(scenes.all { it.chatType in PolishSceneLibrary.chatTypeDisplayName })
        }
        // Loading each locale again outside the loop lets the two lists be compared: equal id
        // order with a different first name shows the same entries, translated.
        val zh = load<Persona>(PersonaLibrary, "loadPersonas", Locale.SIMPLIFIED_CHINESE)
        val en = load<Persona>(PersonaLibrary, "loadPersonas", Locale.US)
        assertEquals(zh.map { it.id }, en.map { it.id })
        assertTrue(zh.first().name != en.first().name)
        // The library objects themselves hold the data and their derived lists.
        assertTrue(PersonaLibrary.categories.size >= 3)
        assertEquals(PolishSceneLibrary.categories.map { it.id }.toSet(), PolishSceneLibrary.all.map { it.chatType }.toSet())
    }
}
