/*
 * Serializable text pair; missing fields decode as empty strings by default.
 */
package com.brarevan.swords.core.model

import kotlinx.serialization.Serializable

@Serializable
data class PolishSceneCustomization(
    val appellation: String = "", // 自定义称呼
    val background: String = ""   // 背景故事
)
