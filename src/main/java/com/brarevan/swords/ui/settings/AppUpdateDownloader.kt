/*
 * Downloads the update APK through the system download manager and keeps its id in private shared
 * preferences. The saved id links the calls: enqueue stores it, savedDownloadId reads it back,
 * query turns it into an ApkDownloadStatus, launchInstaller opens the finished file, and
 * clearSavedDownload removes it. Before installing, canInstallPackages checks the unknown-sources
 * permission, and installPermissionIntent opens the settings page that grants it.
 */
package com.brarevan.swords.ui.settings

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.Settings

internal class AppUpdateDownloader(context: Context) {
    private val appContext = context.applicationContext
    /**
     * The !! throws during construction if the service is unavailable.
     */
    private val downloadManager = appContext.getSystemService(DownloadManager::class.java)!!
    private val preferences = appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun savedDownloadId(): Long? {
        // A missing key returns the -1 default, which is mapped to null.
        return preferences.getLong(KEY_DOWNLOAD_ID, NO_DOWNLOAD_ID).takeIf { it != NO_DOWNLOAD_ID }
    }

    /**
     * A failure while building or enqueuing the request comes back as a failed Result instead of
     * throwing; the millisecond timestamp gives each request its own file name.
     */
    fun enqueue(): Result<Long> = runCatching {
        val request =
            DownloadManager.Request(Uri.parse(LATEST_APK_URL))
                .setTitle("轻言键盘更新")
                .setDescription("正在下载最新 APK")
                .setMimeType(APK_MIME_TYPE)
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(false)
                .setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
                ).setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS,
                    "swords_${System.currentTimeMillis()}.apk",
                )

        // Overwrites any earlier id, so only the latest download is tracked.
        downloadManager.enqueue(request).also { downloadId ->
            preferences.edit().putLong(KEY_DOWNLOAD_ID, downloadId).apply()
        }
    }

    fun query(downloadId: Long): ApkDownloadStatus {
        // Query errors or missing columns fall through to getOrElse, so callers get FAILED instead
        // of an exception.
        return runCatching {
            downloadManager.query(DownloadManager.Query().setFilterById(downloadId)).use { cursor ->
                if (!cursor.moveToFirst()) return@use ApkDownloadStatus.failed()

                val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                val downloadedBytes =
                    cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                val totalBytes =
                    cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))

                ApkDownloadStatus(
                    stage =
                        when (status) {
                            DownloadManager.STATUS_PENDING -> ApkDownloadStage.PENDING
                            DownloadManager.STATUS_RUNNING -> ApkDownloadStage.RUNNING
                            DownloadManager.STATUS_PAUSED -> ApkDownloadStage.PAUSED
                            DownloadManager.STATUS_SUCCESSFUL -> ApkDownloadStage.SUCCESSFUL
                            else -> ApkDownloadStage.FAILED
                        },
                    downloadedBytes = downloadedBytes,
                    totalBytes = totalBytes,
                )
            }
        }.getOrElse { ApkDownloadStatus.failed() }
    }

    /**
     * When this is false, installPermissionIntent opens the system page for this package.
     */
    fun canInstallPackages(): Boolean = appContext.packageManager.canRequestPackageInstalls()

    fun installPermissionIntent(): Intent =
        Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${appContext.packageName}"),
        )

    fun launchInstaller(downloadId: Long): Boolean {
        // Null for an id whose download did not complete successfully, so the installer is not
        // started.
        val apkUri = downloadManager.getUriForDownloadedFile(downloadId) ?: return false
        val intent =
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(apkUri, APK_MIME_TYPE)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // A missing installer or any other start failure returns false.
        return runCatching { appContext.startActivity(intent) }.isSuccess
    }

    fun clearSavedDownload() {
        preferences.edit().remove(KEY_DOWNLOAD_ID).apply()
    }

    private companion object {
        const val LATEST_APK_URL = "https://updates.example/swords0819.apk"
        const val APK_MIME_TYPE = "application/vnd.android.package-archive"
        const val NO_DOWNLOAD_ID = -1L
        const val PREFERENCES_NAME = "app_update_download"
        const val KEY_DOWNLOAD_ID = "download_id"
    }
}
