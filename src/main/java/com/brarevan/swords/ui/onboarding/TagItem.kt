/*
 * Defines TagItem, a value type pairing an id with an emoji and title.
 */
package com.brarevan.swords.ui.onboarding

internal data class TagItem(val id: String, val emoji: String, val title: String)
