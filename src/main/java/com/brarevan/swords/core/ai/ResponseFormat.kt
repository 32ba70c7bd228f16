/*
 * Serializable response-format descriptor; the shared jsonObject instance carries the type string
 * json_object.
 */
package com.brarevan.swords.core.ai

import kotlinx.serialization.Serializable

@Serializable
internal data class ResponseFormat(val type: String) {
    companion object {
        val jsonObject = ResponseFormat(type = "json_object")
    }
}
