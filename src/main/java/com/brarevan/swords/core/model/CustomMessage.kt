/*
 * Holds a serializable custom message whose id and creation time default to a fresh random UUID
 * and the current clock time, plus a factory that cleans up user input.
 */
package com.brarevan.swords.core.model

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * 自定义消息。
 */
@Serializable
data class CustomMessage(
    val id: String = UUID.randomUUID().toString(),
    val text: String,
    val tags: List<String> = emptyList(),
    val group: String = "未分组",
    val createdAt: Long = System.currentTimeMillis()
) {
    companion object {
        /**
         * Trims the text and group, trims each tag and drops tags left empty, so [" a ", "  "]
         * becomes ["a"]; the id and createdAt come from the constructor defaults.
         */
        fun create(text: String, tags: List<String> = emptyList(), group: String = "未分组"): CustomMessage {
            return CustomMessage(
                text = text.trim(),
                tags = tags.map { it.trim() }.filter { it.isNotEmpty() },
                group = group.trim()
            )
        }
    }
}
