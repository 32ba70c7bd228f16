package com.brarevan.swords.core.ai

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Body of POST /client/register; wire keys are snake_case. */
@Serializable
internal data class WorkerRegistrationRequest(
    val platform: String,
    @SerialName("app_version") val appVersion: String,
    @SerialName("app_build") val appBuild: String,
    @SerialName("bundle_id") val bundleID: String,
)
