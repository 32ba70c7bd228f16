/*
 * One selectable profile choice: a stable ID, an emoji and a display name.
 */
package com.brarevan.swords.core.model

data class UserProfileOption(
    val id: String,
    val emoji: String,
    val name: String
)
