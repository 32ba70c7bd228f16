/*
 * Keeps user-defined messages as one JSON list in shared preferences. Every change decodes the
 * whole list, edits it in memory and writes the whole list back through save. Reads return
 * messages sorted newest first by createdAt. An absent or undecodable list behaves as empty.
 */
package com.brarevan.swords.core.store

import android.content.SharedPreferences

import com.brarevan.swords.core.model.CustomMessage
import com.brarevan.swords.core.model.appJson

import kotlinx.serialization.builtins.ListSerializer

object CustomMessageStore {
    private const val storageKey = "customMessages"

    private val prefs: SharedPreferences = SharedDefaults.shared

    fun allMessages(): List<CustomMessage> {
        val raw = prefs.getString(storageKey, null) ?: return emptyList()
        // Any decode failure is treated as having no messages.
        val messages = try {
            appJson.decodeFromString(ListSerializer(CustomMessage.serializer()), raw)
        } catch (_: Throwable) {
            emptyList()
        }
        return messages.sortedByDescending { it.createdAt }
    }

    fun add(text: String, tags: List<String> = emptyList(), group: String = "未分组"): CustomMessage {
        val message = CustomMessage.create(text = text, tags = tags, group = group)
        val messages = allMessages().toMutableList()
        // Order on disk does not matter, because allMessages sorts by createdAt on every read.
        messages.add(message)
        save(messages)
        return message
    }

    fun delete(id: String) {
        val messages = allMessages().toMutableList()
        // An unknown id removes nothing, but the list is still rewritten.
        messages.removeAll { it.id == id }
        save(messages)
    }

    fun update(id: String, text: String, tags: List<String>, group: String) {
        val messages = allMessages().toMutableList()
        val index = messages.indexOfFirst { it.id == id }
        // An unknown id is ignored without writing.
        if (index < 0) return
        val current = messages[index]
        // Text and group are trimmed and blank tags dropped, while the copy keeps the id and every
        // other field.
        messages[index] = current.copy(
            text = text.trim(),
            tags = tags.map(String::trim).filter(String::isNotEmpty),
            group = group.trim(),
        )
        save(messages)
    }

    /**
     * Groups and tags keep their first appearance in newest-first order, with empty and duplicate
     * entries removed.
     */
    fun allGroups(): List<String> =
        allMessages().map { it.group }.filter(String::isNotEmpty).distinct()

    fun allTags(): List<String> =
        allMessages().flatMap { it.tags }.filter(String::isNotEmpty).distinct()

    fun messages(group: String): List<CustomMessage> =
        allMessages().filter { it.group == group }

    private fun save(messages: List<CustomMessage>) {
        prefs.edit()
            .putString(storageKey, appJson.encodeToString(ListSerializer(CustomMessage.serializer()), messages))
            .apply()
    }
}
