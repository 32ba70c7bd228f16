package com.brarevan.swords.core.model

/** A chat-type category of scenes: id is the chatType, name its display name. */
data class SceneCategoryInfo(
    val id: String,
    val name: String
)
