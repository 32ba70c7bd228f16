package com.brarevan.swords.core.model

import kotlinx.serialization.json.Json

/**
 * The one Json used by every client and store. Replies may carry keys the models don't declare;
 * defaults are written (a new CustomMessage keeps its createdAt) and null values are left out.
 */
val appJson: Json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
    explicitNulls = false
}
