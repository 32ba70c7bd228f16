/*
 * Holds one snapshot of a download's stage and byte counts, and derives from it a progress
 * fraction and flags for whether the download is still active or finished.
 */
package com.brarevan.swords.ui.settings

internal data class ApkDownloadStatus(
    val stage: ApkDownloadStage,
    val downloadedBytes: Long = 0L,
    val totalBytes: Long = -1L,
) {
    /**
     * Null while the total is zero or negative; for example, 512 of 2048 bytes gives 0.25, clamped
     * to 0..1.
     */
    val progress: Float?
        get() = if (totalBytes > 0L) {
            (downloadedBytes.toDouble() / totalBytes.toDouble())
                .toFloat()
                .coerceIn(0f, 1f)
        } else {
            null
        }

    /**
     * Truncates rather than rounds, so 0.999 gives 99.
     */
    val progressPercent: Int?
        get() = progress?.let { (it * 100f).toInt() }

    val showsProgress: Boolean
        get() = stage == ApkDownloadStage.PENDING ||
            stage == ApkDownloadStage.RUNNING ||
            stage == ApkDownloadStage.PAUSED

    val isTerminal: Boolean
        get() = stage == ApkDownloadStage.SUCCESSFUL || stage == ApkDownloadStage.FAILED

    companion object {
        fun pending(): ApkDownloadStatus = ApkDownloadStatus(stage = ApkDownloadStage.PENDING)
        fun failed(): ApkDownloadStatus = ApkDownloadStatus(stage = ApkDownloadStage.FAILED)
    }
}
