/*
 * Stages a download moves through, from queued to succeeded or failed.
 */
package com.brarevan.swords.ui.settings

internal enum class ApkDownloadStage {
    PENDING,
    RUNNING,
    PAUSED,
    SUCCESSFUL,
    FAILED,
}
