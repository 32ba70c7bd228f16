/*
 * Serializable holder of a type string, with a shared "disabled" preset.
 */
package com.brarevan.swords.core.ai

import kotlinx.serialization.Serializable

@Serializable
internal data class ThinkingConfig(val type: String) {
    companion object {
        val disabled = ThinkingConfig(type = "disabled")
    }
}
