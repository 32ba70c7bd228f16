/*
 * Stores the chosen polish scenes, user-created scenes and per-scene customizations as JSON
 * strings in the shared preferences, and lists the built-in library scenes followed by the decoded
 * custom ones. The selection order is normalized both when it is written and when it is read: the
 * required scene is moved to the front, and any ID with no matching scene or already seen is
 * dropped. The "last selected" lookups work within the current selection and fall back to its
 * first entry. Creating a scene writes the scene list, then its customization, then adds it to the
 * selection.
 */
package com.brarevan.swords.core.store

import com.brarevan.swords.core.model.PolishScene
import com.brarevan.swords.core.model.PolishSceneCustomization
import com.brarevan.swords.core.model.PolishSceneDimensions
import com.brarevan.swords.core.model.PolishSceneLibrary
import com.brarevan.swords.core.model.appJson
import java.util.UUID
import kotlinx.serialization.encodeToString

object PolishSceneSelectionStore {
    /**
     * This ID is put first in every saved and read selection, but it is kept only while a scene
     * with this ID exists.
     */
    const val requiredSceneID = "general"
    const val lastPolishChatStyleIDKey = "lastPolishChatStyleID"

    private val prefs = SharedDefaults.shared
    private const val selectedIDsKey = "selectedPolishSceneIDs"
    private const val customScenesKey = "customPolishScenes"
    private const val customizationsKey = "polishSceneCustomizations"
    private const val lastPolishSceneIDKey = "lastPolishSceneID"
    private const val lastAnalysisSceneIDKey = "lastAnalysisPolishSceneID"

    fun allScenes(): List<PolishScene> = PolishSceneLibrary.all + customScenes()

    fun selectedIDs(): Set<String> = selectedIDOrder().toSet()

    fun save(orderedIDs: List<String>) {
        val availableIDs = allScenes().map { it.id }.toSet()
        val seen = HashSet<String>()
        // The required scene always comes first; unknown and duplicate IDs are dropped.
        val next = (listOf(requiredSceneID) + orderedIDs.filter { it != requiredSceneID }).filter { it in availableIDs && seen.add(it) }
        prefs.edit().putString(selectedIDsKey, appJson.encodeToString(next)).apply()
    }

    /**
     * Keeps the stored order for IDs that are still selected and appends newly selected IDs in
     * allScenes order. For example, stored [general,a] with {c,a,general} and library order
     * general,a,b,c saves [general,a,c].
     */
    fun save(selectedIDs: Set<String>) {
        val scenes = allScenes()
        val existingOrder = selectedIDOrder().filter { it in selectedIDs }
        val preservedIDs = existingOrder.toSet()
        val appendedSelected = scenes.map { it.id }.filter { it in selectedIDs && it !in preservedIDs }
        save(existingOrder + appendedSelected)
    }

    fun selectedScenes(): List<PolishScene> {
        val byID = allScenes().associateBy { it.id }
        return selectedIDOrder().mapNotNull { byID[it] }
    }

    fun lastSelectedAnalysisScene(): PolishScene? {
        val scenes = selectedScenes()
        val stored = prefs.getString(lastAnalysisSceneIDKey, null)
        // Returns null only when the selection is empty. A stored ID that is no longer selected
        // falls back to the first selected scene.
        return scenes.firstOrNull { it.id == stored } ?: scenes.firstOrNull()
    }

    fun saveLastSelectedAnalysisScene(name: String) {
        // Matches names exactly, unlike containsScene, which ignores case. An unmatched name
        // writes nothing.
        val scene = selectedScenes().firstOrNull { it.name == name } ?: return
        prefs.edit().putString(lastAnalysisSceneIDKey, scene.id).apply()
    }

    fun lastSelectedPolishScene(): PolishScene? {
        val scenes = selectedScenes()
        val stored = prefs.getString(lastPolishSceneIDKey, null)
        return scenes.firstOrNull { it.id == stored } ?: scenes.firstOrNull()
    }

    fun saveLastSelectedPolishScene(name: String) {
        val scene = selectedScenes().firstOrNull { it.name == name } ?: return
        prefs.edit().putString(lastPolishSceneIDKey, scene.id).apply()
    }

    /**
     * Compares the trimmed name against every scene, selected or not, ignoring case. A blank name
     * gives false.
     */
    fun containsScene(name: String): Boolean {
        val value = name.trim()
        if (value.isEmpty()) return false
        return allScenes().any { it.name.equals(value, ignoreCase = true) }
    }

    /**
     * Copies the structured fields from the source scene and uses its emoji when the given one is
     * blank. Returns null in the same cases as create.
     */
    fun clone(
        scene: PolishScene,
        name: String,
        emoji: String,
        summary: String,
        guidance: String,
        customization: PolishSceneCustomization,
    ): PolishScene? =
        create(
            name = name,
            emoji = emoji.trim().ifEmpty { scene.emoji },
            summary = summary,
            guidance = guidance,
            appellationExamples = scene.appellationExamples,
            chatType = scene.chatType,
            dimensions = scene.dimensions,
            taboos = scene.taboos,
            keyDiffFrom = scene.keyDiffFrom,
            customization = customization,
        )

    fun create(
        name: String,
        emoji: String,
        summary: String,
        guidance: String,
        appellationExamples: List<String> = emptyList(),
        chatType: String = "one-on-one",
        dimensions: PolishSceneDimensions? = null,
        taboos: List<String> = emptyList(),
        keyDiffFrom: List<String> = emptyList(),
        customization: PolishSceneCustomization,
    ): PolishScene? {
        val trimmedName = name.trim()
        // Because names are compared ignoring case, "Work" is refused when "work" already exists.
        if (trimmedName.isEmpty() || containsScene(trimmedName)) return null
        val scene = PolishScene(
            id = "custom-${UUID.randomUUID().toString().lowercase()}",
            name = trimmedName,
            emoji = emoji.trim(),
            summary = summary.trim(),
            guidance = guidance.trim(),
            appellationExamples = appellationExamples,
            chatType = chatType,
            dimensions = dimensions,
            taboos = taboos,
            keyDiffFrom = keyDiffFrom,
        )
        // If the stored list fails to decode, customScenes() returns empty, so this write keeps
        // only the new scene.
        val customScenes = customScenes().toMutableList().also { it += scene }
        prefs.edit().putString(customScenesKey, appJson.encodeToString(customScenes)).apply()
        save(customization, scene.id)
        // Uses the set overload so the existing order is kept and the new ID goes to the end.
        val selected = selectedIDs().toMutableSet().also { it += scene.id }
        save(selected)
        return scene
    }

    fun customization(sceneID: String): PolishSceneCustomization =
        customizations()[sceneID] ?: PolishSceneCustomization()

    fun save(customization: PolishSceneCustomization, sceneID: String) {
        val next = customizations().toMutableMap()
        val normalized = PolishSceneCustomization(
            appellation = customization.appellation.trim(),
            background = customization.background.trim(),
        )
        // When both trimmed fields are empty, the entry is removed, so customization() returns the
        // default value again.
        if (normalized.appellation.isEmpty() && normalized.background.isEmpty()) {
            next.remove(sceneID)
        } else {
            next[sceneID] = normalized
        }
        prefs.edit().putString(
            customizationsKey,
            appJson.encodeToString(next),
        ).apply()
    }

    /** Changes the fields given and keeps the other as saved. */
    fun updateCustomization(sceneID: String, appellation: String? = null, background: String? = null) {
        val current = customization(sceneID)
        // A null argument keeps the saved value. An empty string is saved as given, and if the
        // other field is also empty, the entry is removed.
        save(PolishSceneCustomization(appellation ?: current.appellation, background ?: current.background), sceneID)
    }

    /** Drops the scene's customisation. */
    fun reset(sceneID: String) = save(PolishSceneCustomization(), sceneID)

    private fun customizations(): Map<String, PolishSceneCustomization> {
        val data = prefs.getString(customizationsKey, null) ?: return emptyMap()
        // A value that fails to decode reads as no customizations, and the next save replaces it.
        return runCatching {
            appJson.decodeFromString<Map<String, PolishSceneCustomization>>(data)
        }.getOrElse { emptyMap() }
    }

    private fun customScenes(): List<PolishScene> {
        val data = prefs.getString(customScenesKey, null) ?: return emptyList()
        return runCatching { appJson.decodeFromString<List<PolishScene>>(data) }.getOrElse { emptyList() }
    }

    private fun selectedIDOrder(): List<String> {
        val allIDs = allScenes().map { it.id }
        val data = prefs.getString(selectedIDsKey, null)
        // When nothing is stored yet, the library's default IDs are used in allScenes order, and
        // the required scene is not forced to the front.
        if (data == null) return allIDs.filter { it in PolishSceneLibrary.defaultSceneIDs }
        val allIDSet = allIDs.toSet()
        val seen = HashSet<String>()
        val saved = runCatching { appJson.decodeFromString<List<String>>(data) }.getOrElse { emptyList() }
        // The required scene always comes first; unknown and duplicate IDs are dropped.
        val normalizedSaved = listOf(requiredSceneID) + saved.filter { it != requiredSceneID }
        return normalizedSaved.filter { it in allIDSet && seen.add(it) }
    }
}
