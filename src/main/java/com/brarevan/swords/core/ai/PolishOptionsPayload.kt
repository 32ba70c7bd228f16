/*
 * Serializable, module-internal wrapper holding a single list of option strings.
 */
package com.brarevan.swords.core.ai

import kotlinx.serialization.Serializable

@Serializable
internal data class PolishOptionsPayload(
    val options: List<String>
)
