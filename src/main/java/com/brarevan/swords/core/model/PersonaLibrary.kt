/*
 * Loads the built-in personas once from a locale-chosen JSON asset, validates them, and derives ID
 * sets, a legacy-ID map and categories from the result. Properties initialize in declaration
 * order, so `all` is ready before everything built from it. Any read, parse or validation failure
 * yields an empty list; every derived collection is then empty and canonicalID returns null.
 */
package com.brarevan.swords.core.model

import com.brarevan.swords.SwordsApp
import java.util.Locale
import kotlinx.serialization.builtins.ListSerializer

/**
 * 内置风格库总入口：从 assets 读取全部内置风格。
 */
object PersonaLibrary {

    /** 当前版本全部内置风格（按 JSON 文件顺序） */
    val all: List<Persona> = loadPersonas()

    /** 默认风格 ID */
    val defaultPersonaIDs: Set<String> = all.filter { it.isDefault }.map { it.id }.toSet()

    /** 所有唯一分类，按首次出现顺序 */
    val categories: List<PersonaCategory> by lazy {
        // Set.add returns false for a repeated ID, so only the first persona of each category
        // supplies its name.
        val seen = mutableSetOf<Int>()
        all.mapNotNull { p ->
            if (seen.add(p.categoryID)) PersonaCategory(p.categoryID, p.categoryName) else null
        }
    }

    /** 当前全部风格 ID */
    private val personaIDs: Set<String> = all.map { it.id }.toSet()

    /** 旧风格 ID → 新风格 ID */
    private val canonicalIDsByLegacyID: Map<String, String> = buildMap {
        // Validation keeps legacy IDs unique and distinct from current IDs, so no put here
        // overwrites another.
        all.forEach { p -> p.legacyIDs.forEach { old -> put(old, p.id) } }
    }

    /** 旧 ID/新 ID 通用解析：传什么 ID 都返回 canonical 新 ID；无匹配返回 null */
    fun canonicalID(id: String): String? {
        // Current IDs win: "a" returns "a", while a legacy ID returns the ID of the persona that
        // lists it.
        if (personaIDs.contains(id)) return id
        return canonicalIDsByLegacyID[id]
    }

    // ========== 加载 ==========

    /**
     * 按当前系统语言选择 JSON 资源文件名：中文用 `personas`，其他语言用 `personas_en`。
     */
    private fun localizedResourceName(): String {
        val lang = Locale.getDefault().language
        // Both zh-CN and zh-TW report "zh", so they share the Chinese file.
        return if (lang.startsWith("zh")) "personas" else "personas_en"
    }

    private fun loadPersonas(): List<Persona> {
        val resourceName = localizedResourceName()
        val assetPath = "data/$resourceName.json"

        // 从 Assets 读取
        val text = runCatching {
            // SwordsApp.instance must already exist when this object is first touched.
            SwordsApp.instance.assets.open(assetPath).bufferedReader(Charsets.UTF_8).use { it.readText() }
        }.getOrElse { return emptyList() }

        val personas = runCatching {
            appJson.decodeFromString(ListSerializer(Persona.serializer()), text)
        }.getOrElse { return emptyList() }

        // The error text is discarded; one bad entry empties the whole library.
        return if (validationError(personas) == null) personas else emptyList()
    }

    /** 校验风格数据，返回第一条错误信息；全部有效时返回 null */
    private fun validationError(personas: List<Persona>): String? {
        if (personas.isEmpty()) return "风格列表为空"
        val ids = personas.map { it.id }
        // ["a","a","b"] gives a set of size 2 against a list of 3, so this fails.
        if (ids.toSet().size != ids.size) return "存在重复 ID"

        val currentIDs = ids.toSet()
        val seenLegacyIDs = mutableSetOf<String>()
        personas.forEach { p ->
            listOf(p.id, p.name, p.emoji, p.categoryName, p.summary).forEach { field ->
                if (field.isBlank()) return "${p.id} 存在空字段"
            }
            if (p.keywords.isEmpty() || p.keywords.any { it.isBlank() }) {
                return "${p.id} 的关键词无效"
            }
            if (p.samplePhrases.size < 3) return "${p.id} 的话术样例不足"
            if (p.samplePhrases.toSet().size != p.samplePhrases.size ||
                p.samplePhrases.any { it.isBlank() }
            ) return "${p.id} 的话术样例为空或重复"

            p.legacyIDs.forEach { legacy ->
                if (legacy.isEmpty() || legacy in currentIDs) return "${p.id} 的旧 ID 与当前 ID 冲突"
                if (!seenLegacyIDs.add(legacy)) return "旧 ID $legacy 被重复映射"
            }
        }
        return null
    }
}
