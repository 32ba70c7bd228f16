/*
 * Loads the chat scene list from a JSON asset picked by the device language, checks it, and
 * exposes it as `all`, along with the IDs of scenes that are on by default and one category per
 * chat type. The object's properties initialise in declaration order on first access, so `all` is
 * loaded before `defaultSceneIDs` filters it. Any failure in reading, decoding or validation
 * leaves `all` empty, and so every derived value is empty too.
 */
package com.brarevan.swords.core.model

import com.brarevan.swords.SwordsApp
import kotlinx.serialization.builtins.ListSerializer
import java.util.Locale

object PolishSceneLibrary {
    val all: List<PolishScene> = loadScenes()
    val defaultSceneIDs: Set<String> =
        all.filter(PolishScene::isEnabledByDefault).map(PolishScene::id).toSet()

    /**
     * Only the language code is compared, so "zh" with any region (Taiwan, Hong Kong) gets the
     * Chinese file, and every other language gets the English one.
     */
    private fun localizedResourceName(): String {
        val language = Locale.getDefault().language
        return if (language.startsWith("zh")) {
            "polish_scenes"
        } else {
            "polish_scenes_en"
        }
    }

    private fun loadScenes(): List<PolishScene> {
        val assetName = localizedResourceName()
        // The asset read and the decode are chained in one `Result`; the `return` inside
        // `getOrElse` leaves `loadScenes` with an empty list on any exception.
        val scenes = runCatching {
            SwordsApp.instance.assets.open("data/$assetName.json")
                .bufferedReader()
                .use { reader -> reader.readText() }
        }
            .mapCatching { text ->
                appJson.decodeFromString(ListSerializer(PolishScene.serializer()), text)
            }
            .getOrElse { return emptyList() }
        // Only whether an error message exists matters here; the message text itself is dropped.
        return if (scenes.validationError() == null) scenes else emptyList()
    }

    /**
     * Returns the first problem found as a message, or null when the list passes. The whole-list
     * checks (empty, duplicate IDs, no default-enabled "general" scene) run before the per-scene
     * field checks.
     */
    private fun List<PolishScene>.validationError(): String? {
        if (isEmpty()) return "聊天对象列表为空"
        if (map(PolishScene::id).toSet().size != size) return "存在重复 ID"
        if (none { it.id == "general" && it.isEnabledByDefault }) return "缺少默认通用对象"
        return firstNotNullOfOrNull { scene ->
            when {
                scene.id.isBlank() || scene.name.isBlank() ||
                    scene.emoji.isBlank() || scene.summary.isBlank() ||
                    scene.guidance.isBlank() -> "${scene.id} 存在空字段"
                scene.appellationExamples.isEmpty() ||
                    scene.appellationExamples.any(String::isBlank) ||
                    scene.appellationExamples.toSet().size != scene.appellationExamples.size ->
                    "${scene.id} 的称谓示例为空或重复"
                else -> null
            }
        }
    }

    val chatTypeDisplayName = mapOf(
        "one-on-one" to "一对一",
        "group" to "群聊",
        "content" to "内容创作"
    )

    /**
     * Lazy, so the display-name map is built before this runs. Categories keep first-seen order:
     * chat types [group, one-on-one, group] give two entries, group then one-on-one. A chat type
     * with no display name shows its raw ID.
     */
    val categories: List<SceneCategoryInfo> by lazy {
        buildList {
            val seen = HashSet<String>()
            for (scene in all) {
                if (seen.add(scene.chatType)) {
                    add(
                        SceneCategoryInfo(
                            id = scene.chatType,
                            name = chatTypeDisplayName[scene.chatType] ?: scene.chatType
                        )
                    )
                }
            }
        }
    }
}
