/*
 * Stores which personas are shown, in slot order, and any per-persona prompt overrides as JSON
 * strings in SharedPreferences. Every read maps stored ids through PersonaLibrary.canonicalID,
 * drops ids it rejects and duplicates, and writes the cleaned form back only when it differs. The
 * object's init runs migrateIfNeeded before any read, so both keys are cleared whenever the stored
 * version is not current. selectedPersonas pads a short selection with default personas.
 */
package com.brarevan.swords.core.store

import android.content.SharedPreferences
import com.brarevan.swords.core.model.Persona
import com.brarevan.swords.core.model.PersonaLibrary
import com.brarevan.swords.core.model.appJson
import kotlinx.serialization.encodeToString

object PersonaSelectionStore {
    private const val selectedIDsKey = "selectedPersonaIDs"
    private const val customizationsKey = "personaCustomizations"
    private const val storageVersionKey = "personaStorageVersion"
    /**
     * A missing version key reads as 0, so it also triggers the wipe.
     */
    private const val currentStorageVersion = 2
    /**
     * Sets both the padding target in selectedPersonas and the number of defaults used when
     * nothing is stored.
     */
    private const val minimumDisplayedPersonaCount = 9
    private val prefs: SharedPreferences = SharedDefaults.shared

    init {
        migrateIfNeeded()
    }

    fun selectedIDs(): Set<String> = selectedIDOrder().toSet()

    /** 保存显示槽位顺序；id 会先规范化并去重。 */
    fun save(orderedIDs: List<String>) {
        prefs.edit().putString(selectedIDsKey, appJson.encodeToString<List<String>>(normalizedCanonicalIDs(orderedIDs))).apply()
    }

    /**
     * 把集合转成“去除未选 + 追加新选”的槽位顺序。
     */
    fun save(selectedIDs: Set<String>) {
        val selected = selectedIDs.mapNotNull { PersonaLibrary.canonicalID(it) }.toSet()
        val existing = selectedIDOrder().filter { it in selected }
        val existingSet = existing.toSet()
        // New ids are appended in library order, not set order. For example, stored [b, a] and
        // selected {a, c} give [a] plus [c], saved as [a, c].
        val added = PersonaLibrary.all.map { it.id }.filter { it in selected && it !in existingSet }
        save(existing + added)
    }

    fun selectedPersonas(): List<Persona> {
        val byId = PersonaLibrary.all.associateBy { it.id }
        val selected = selectedIDOrder().mapNotNull { byId[it] }.toMutableList()
        if (selected.size >= minimumDisplayedPersonaCount) return selected

        val selectedSet = selected.map { it.id }.toSet()
        val supplements = PersonaLibrary.all.filter { it.id in PersonaLibrary.defaultPersonaIDs && it.id !in selectedSet }
        // Fewer than needed may be added when defaults run out, so the result can still be under
        // nine.
        selected += supplements.take(minimumDisplayedPersonaCount - selected.size)
        return selected
    }

    private fun selectedIDOrder(): List<String> {
        val raw = prefs.getString(selectedIDsKey, null)
        // This fallback is not persisted, so it follows the current library and default ids.
        if (raw == null) return PersonaLibrary.all.map { it.id }.filter { it in PersonaLibrary.defaultPersonaIDs }.take(minimumDisplayedPersonaCount)

        // An undecodable value becomes an empty selection, which selectedPersonas then fills with
        // defaults.
        val decoded = runCatching { appJson.decodeFromString<List<String>>(raw) }.getOrDefault(emptyList())
        val normalized = normalizedCanonicalIDs(decoded)
        if (normalized != decoded) {
            prefs.edit().putString(selectedIDsKey, appJson.encodeToString(normalized)).apply()
        }
        return normalized
    }

    private fun normalizedCanonicalIDs(ids: List<String>): List<String> {
        val unique = HashSet<String>()
        // unique.add returns false for repeats, so each id keeps its first position.
        return ids.mapNotNull { PersonaLibrary.canonicalID(it) }.filter { unique.add(it) }
    }

    fun defaultPrompt(persona: Persona): String =
        "采用“${persona.name}”的表达风格：${persona.summary}。关键特征：${persona.keywords.joinToString("、")}。回复要自然，不要生硬复述风格名称或标签。"

    fun prompt(persona: Persona): String =
        customizations()[persona.id]?.prompt ?: defaultPrompt(persona)

    fun save(prompt: String, persona: Persona) {
        val all = customizations().toMutableMap()
        val normalized = prompt.trim()
        // An override is dropped when it is blank or equals the default, so prompt() falls back to
        // a default built from the persona's current fields.
        if (normalized.isEmpty() || normalized == defaultPrompt(persona)) all.remove(persona.id)
        else all[persona.id] = PersonaCustomization(normalized)
        prefs.edit().putString(customizationsKey, appJson.encodeToString(all)).apply()
    }

    private fun customizations(): Map<String, PersonaCustomization> {
        val raw = prefs.getString(customizationsKey, null) ?: return emptyMap()
        val decoded = runCatching {
            appJson.decodeFromString<Map<String, PersonaCustomization>>(raw)
        }.getOrDefault(emptyMap())

        // 已是规范 id 的条目优先，其余条目映射到规范 id 后仅在缺失时补入
        val migrated = LinkedHashMap<String, PersonaCustomization>()
        decoded.forEach { (id, customization) ->
            if (PersonaLibrary.canonicalID(id) == id) migrated[id] = customization
        }
        decoded.forEach { (id, customization) ->
            val canonical = PersonaLibrary.canonicalID(id) ?: return@forEach
            // When two legacy keys map to the same canonical id, the one decoded first wins.
            if (canonical !in migrated) migrated[canonical] = customization
        }

        val decodedPrompts = decoded.mapValues { it.value.prompt }
        val migratedPrompts = migrated.mapValues { it.value.prompt }
        // Only prompts are compared, so a renamed or dropped key causes the rewrite.
        if (migratedPrompts != decodedPrompts) {
            prefs.edit().putString(customizationsKey, appJson.encodeToString(migrated)).apply()
        }
        return migrated
    }

    private fun migrateIfNeeded() {
        if (prefs.getInt(storageVersionKey, 0) == currentStorageVersion) return

        prefs.edit()
            .remove(selectedIDsKey)
            .remove(customizationsKey)
            .putInt(storageVersionKey, currentStorageVersion)
            .apply()
    }
}
