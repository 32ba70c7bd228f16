/*
 * Builds the keyboard's settings screen and its about screen in Compose. SettingsScreen reads each
 * setting from its store once on entry into local state, and each switch or toggle row writes the
 * new value to both that state and the store, so the screen and the store stay in step. It also
 * runs the app update flow: it enqueues a download, polls its status while a download id is set,
 * then launches the installer, asking for install permission first when needed. Small helpers draw
 * the rows and switches and turn a download stage into a subtitle and an action label.
 */
package com.brarevan.swords.ui.settings

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brarevan.swords.core.store.AIDataSharingConsentStore
import com.brarevan.swords.core.store.AINextWordPredictionSettings
import com.brarevan.swords.core.store.ChineseLayoutSettings
import com.brarevan.swords.core.store.KeyboardHapticSettings
import com.brarevan.swords.core.store.KeyboardSoundCategory
import com.brarevan.swords.core.store.KeyboardSoundOption
import com.brarevan.swords.core.store.KeyboardSoundSettings
import com.brarevan.swords.core.store.PasteboardSuggestionSettings
import com.brarevan.swords.ime.feedback.KeyboardFeedback
import com.brarevan.swords.ime.keyboard.ChineseLayout
import com.brarevan.swords.ui.components.ScreenHeader
import com.brarevan.swords.ui.components.ScreenScaffold
import com.brarevan.swords.ui.components.SectionTitle
import com.brarevan.swords.ui.components.appCardColors
import com.brarevan.swords.ui.components.appCardShape
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onAbout: () -> Unit,
    onThemes: () -> Unit,
    onGender: () -> Unit,
    onKeyboardGuide: () -> Unit,
) {
    val context = LocalContext.current
    // One KeyboardFeedback is built per entry into composition and is released by the effect below
    // when the screen leaves, so previews and vibrations share a single instance.
    val feedback = remember { KeyboardFeedback(context) }
    DisposableEffect(Unit) { onDispose { feedback.release() } }
    // Store values are read only when the screen enters composition. A change made elsewhere while
    // the screen is shown does not appear here, except where an effect reads the store again.
    var layout by remember { mutableStateOf(ChineseLayoutSettings.layout) }
    var soundOption by remember { mutableStateOf(KeyboardSoundSettings.sound(KeyboardSoundCategory.INPUT)) }
    var hapticsEnabled by remember { mutableStateOf(KeyboardHapticSettings.isEnabled) }
    var hapticStrength by remember { mutableStateOf(KeyboardHapticSettings.strength) }
    var nextWordPredictionEnabled by remember { mutableStateOf(AINextWordPredictionSettings.isEnabled) }
    // Kept as a MutableState object rather than only a delegate so that the same state can be
    // handed to AiDataConsentSection. The delegate below reads and writes that same object, and
    // writing it restarts the effect that re-reads the prediction setting.
    val aiConsentState = remember { mutableStateOf(AIDataSharingConsentStore.status) }
    var fullSentenceAiConsent by aiConsentState
    // Withdrawing consent also turns prediction off in its store; the switch follows.
    LaunchedEffect(fullSentenceAiConsent) { nextWordPredictionEnabled = AINextWordPredictionSettings.isEnabled }
    var pasteboardEnabled by remember { mutableStateOf(PasteboardSuggestionSettings.isEnabled) }
    var showClearConfirm by remember { mutableStateOf(false) }
    // Also shared as an object with AiDataConsentSection, which can set it to open the consent
    // dialog drawn at the bottom of this screen.
    val consentDialogState = remember { mutableStateOf(false) }
    var showFullSentenceConsentDialog by consentDialogState
    // Keyed on context and given the application context, so the downloader is rebuilt only when
    // the context changes.
    val updateDownloader = remember(context) {
        AppUpdateDownloader(context.applicationContext)
    }
    // A download id saved by an earlier visit is picked up here. Its status starts as pending only
    // as a placeholder, until the polling effect replaces it with the real state.
    var updateDownloadId by remember { mutableStateOf(updateDownloader.savedDownloadId()) }
    var updateStatus by remember {
        mutableStateOf(updateDownloadId?.let { ApkDownloadStatus.pending() })
    }

    // enqueue returns a Result. On success, the new id restarts the polling effect, which is keyed
    // on that id. On failure, only the status changes, so an earlier id stays as it was.
    fun startUpdateDownload() {
        val enqueued = updateDownloader.enqueue()
        enqueued.onSuccess {
            updateDownloadId = it
            updateStatus = ApkDownloadStatus.pending()
            Toast.makeText(context, "已开始下载", Toast.LENGTH_SHORT).show()
        }
        enqueued.onFailure {
            updateStatus = ApkDownloadStatus.failed()
            Toast.makeText(context, "下载启动失败，请稍后重试", Toast.LENGTH_SHORT).show()
        }
    }

    // When the installer cannot be started, the saved download is forgotten and the id is cleared,
    // which stops polling. The status becomes failed, so the update row is enabled again and
    // offers a retry.
    fun launchInstaller(id: Long) {
        if (!updateDownloader.launchInstaller(id)) {
            updateDownloader.clearSavedDownload()
            updateDownloadId = null
            updateStatus = ApkDownloadStatus.failed()
            Toast.makeText(context, "安装包不可用，请重新下载", Toast.LENGTH_SHORT).show()
        }
    }

    // The result code from the permission screen is ignored. The permission is checked again
    // instead, so the installer starts only if the user granted it. The id is read when the
    // callback runs, not when the launch was made.
    val installPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {
        val id = updateDownloadId
        if (id != null && updateDownloader.canInstallPackages()) {
            launchInstaller(id)
        }
    }
    // Poll the download state until it reaches a terminal stage.
    LaunchedEffect(updateDownloadId) {
        // With no id there is nothing to poll. A new id cancels the running loop, because the
        // effect's key changes.
        val id = updateDownloadId ?: return@LaunchedEffect
        while (true) {
            // The query runs on the IO dispatcher, so reading the download state does not block
            // the UI thread.
            val status = withContext(Dispatchers.IO) { updateDownloader.query(id) }
            updateStatus = status
            if (status.isTerminal) break
            // Waits 500 ms between queries. A download that stays non-terminal for 3 seconds is
            // therefore queried about seven times before the loop ends.
            delay(DOWNLOAD_PROGRESS_POLL_INTERVAL_MS)
        }
    }
    ScreenScaffold {
        ScreenHeader(title = "设置", onBack = onBack)
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
        ) {
            SettingsCard {
                SettingsItem(title = "主题设置", subtitle = "自定义键盘主题颜色", onClick = onThemes)
                HorizontalDivider(Modifier.padding(vertical = 12.dp), color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.2f))
                // Tapping toggles the layout: QWERTY becomes NINE_KEY, and any other value becomes
                // QWERTY. The choice is saved at once.
                SettingsItem(
                    title = "拼音九宫格",
                    subtitle = layoutTitle(layout),
                    onClick = {
                        layout = if (layout == ChineseLayout.QWERTY) {
                            ChineseLayout.NINE_KEY
                        } else {
                            ChineseLayout.QWERTY
                        }
                        ChineseLayoutSettings.layout = layout
                    },
                )
                HorizontalDivider(Modifier.padding(vertical = 12.dp), color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.2f))
                SettingsItem(title = "键盘引导", subtitle = "重新查看第一次启动键盘引导", onClick = onKeyboardGuide)
            }
            Spacer(Modifier.height(16.dp))
            SettingsCard {
                SettingsItem(title = "管理性别", subtitle = "设置键盘称呼性别", onClick = onGender)
            }
            Spacer(Modifier.height(16.dp))
            SettingsCard {
                // The switch is on whenever the input sound is anything but OFF. Its label shows
                // the option itself.
                SettingSwitch(
                    title = "输入音",
                    subtitle = soundLabel(soundOption),
                    checked = soundOption != KeyboardSoundOption.OFF,
                    onCheckedChange = { enabled ->
                        soundOption = if (enabled) {
                            // Turning sound on reads the stored option rather than the on-screen
                            // state, which is OFF at this point. If the stored option is also OFF,
                            // as turning off saved it, the input default is used so that "on"
                            // never saves OFF.
                            KeyboardSoundSettings.sound(KeyboardSoundCategory.INPUT).takeIf { it != KeyboardSoundOption.OFF }
                                ?: KeyboardSoundCategory.INPUT.defaultSound
                        } else {
                            KeyboardSoundOption.OFF
                        }
                        KeyboardSoundSettings.setSound(soundOption, KeyboardSoundCategory.INPUT)
                    },
                )
                HorizontalDivider(Modifier.padding(vertical = 12.dp), color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.2f))
                SettingsItem(
                    title = "试听",
                    subtitle = "预览当前输入音效",
                    onClick = { feedback.preview(soundOption, previewTouchDown = true) },
                )
            }
            Spacer(Modifier.height(16.dp))
            SettingsCard {
                SettingSwitch(
                    title = "打字震动",
                    subtitle = if (hapticsEnabled) "开启后输入时小幅振动" else null,
                    checked = hapticsEnabled,
                    onCheckedChange = {
                        hapticsEnabled = it
                        KeyboardHapticSettings.isEnabled = it
                    },
                )
                HorizontalDivider(Modifier.padding(vertical = 12.dp), color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.2f))
                // Each tap moves to the next strength and saves it. A sample vibration at the new
                // amplitude plays only while haptics are enabled.
                SettingsItem(
                    title = "震动力度",
                    subtitle = hapticStrength.label,
                    onClick = {
                        hapticStrength = hapticStrength.next()
                        KeyboardHapticSettings.strength = hapticStrength
                        if (hapticsEnabled) feedback.vibrate(hapticStrength.amplitude)
                    },
                )
            }
            Spacer(Modifier.height(16.dp))
            SettingsCard {
                SettingSwitch(
                    title = "智能预测",
                    subtitle = "关闭后只保留拼音原始候选；长句预测由客户端本地词语链生成",
                    checked = nextWordPredictionEnabled,
                    onCheckedChange = {
                        nextWordPredictionEnabled = it
                        AINextWordPredictionSettings.isEnabled = it
                    },
                )
                HorizontalDivider(Modifier.padding(vertical = 12.dp), color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.2f))
                SettingSwitch(
                    title = "剪贴板智能联想",
                    subtitle = "首次输入时读取一次剪贴板文本；出现 6 位以上本地连续拼音命中后再显示，结果保存在内存中直到退出键盘；密码框、隐私敏感或异常复制内容不会显示",
                    checked = pasteboardEnabled,
                    onCheckedChange = {
                        pasteboardEnabled = it
                        PasteboardSuggestionSettings.isEnabled = it
                    },
                )
            }
            Spacer(Modifier.height(16.dp))
            SettingsCard {
                // The section is built from the two shared states, and its result is invoked at
                // once. Through those states it can change consent or open the confirm dialog.
                AiDataConsentSection(aiConsentState, consentDialogState)()
            }
            Spacer(Modifier.height(16.dp))
            Card(
                onClick = onAbout,
                modifier = Modifier.fillMaxWidth(),
                shape = appCardShape,
                colors = appCardColors(),
                elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text("关于", style = MaterialTheme.typography.bodyLarge)
                    Text(
                        "版权信息与开源许可",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            Spacer(Modifier.height(16.dp))
            SettingsCard {
                val status = updateStatus
                // PENDING, RUNNING and PAUSED all count as a download in progress.
                val downloading = status?.stage == ApkDownloadStage.PENDING ||
                    status?.stage == ApkDownloadStage.RUNNING ||
                    status?.stage == ApkDownloadStage.PAUSED
                SettingsItem(
                    title = "应用更新",
                    subtitle = updateStatusSubtitle(status),
                    actionText = updateStatusAction(status),
                    enabled = !downloading && status?.stage != ApkDownloadStage.SUCCESSFUL,
                    onClick = { startUpdateDownload() },
                )
                if (status?.stage == ApkDownloadStage.SUCCESSFUL) {
                    // If the status reports success but no id is held, the install row is not
                    // drawn. The return leaves only this card's content.
                    val id = updateDownloadId ?: return@SettingsCard
                    HorizontalDivider(Modifier.padding(vertical = 12.dp), color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.2f))
                    SettingsItem(
                        title = "立即安装",
                        subtitle = "系统将确认并替换应用",
                        onClick = {
                            if (updateDownloader.canInstallPackages()) {
                                launchInstaller(id)
                            } else {
                                installPermissionLauncher.launch(updateDownloader.installPermissionIntent())
                            }
                        },
                    )
                }
            }
            Spacer(Modifier.height(16.dp))
            SettingsCard {
                SettingsItem(
                    title = "清空候选词学习数据",
                    subtitle = "清空该键盘的候选词学习数据，不影响键盘 AI",
                    danger = true,
                    onClick = { showClearConfirm = true },
                )
            }
            Spacer(Modifier.height(24.dp))
        }
    }
    // The dialogs are drawn after the scaffold whenever their flags are set, and each button
    // clears its flag to close its dialog.
    if (showClearConfirm) {
        AlertDialog(
            onDismissRequest = { showClearConfirm = false },
            title = { Text("清空候选词学习数据？") },
            text = { Text("只清除候选词点击与跳过后的本地词频学习数据，不影响键盘 AI。") },
            confirmButton = {
                Button(onClick = {
                    AINextWordPredictionSettings.requestCandidateLearningReset()
                    showClearConfirm = false
                }) { Text("清空") }
            },
            dismissButton = { TextButton(onClick = { showClearConfirm = false }) { Text("取消") } },
        )
    }
    if (showFullSentenceConsentDialog) {
        AlertDialog(
            onDismissRequest = { showFullSentenceConsentDialog = false },
            title = { Text("允许全句 AI 帮回？") },
            text = {
                Text("只有点击 AI 帮回时，拼音原文与当前可见上下文会发送到模型服务生成候选；选择不允许后不会触发请求。")
            },
            confirmButton = {
                Button(onClick = {
                    AIDataSharingConsentStore.grant()
                    fullSentenceAiConsent = AIDataSharingConsentStore.status
                    showFullSentenceConsentDialog = false
                }) { Text("同意") }
            },
            dismissButton = {
                TextButton(onClick = {
                    showFullSentenceConsentDialog = false
                }) { Text("不允许") }
            },
        )
    }
}

/**
 * Wraps settings content in a full-width, flat card whose inner column adds 16 dp of padding,
 * giving every group on the screen the same frame.
 */
@Composable
private fun SettingsCard(content: @Composable () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = appCardShape,
        colors = appCardColors(),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
    ) { Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) { content() } }
}

/**
 * A tappable row with a title, a subtitle and, when given, an action text at its end. A disabled
 * row ignores taps and is drawn dimmed; a danger row has its title in the error colour.
 */
@Composable
private fun SettingsItem(
    title: String,
    subtitle: String,
    onClick: () -> Unit,
    actionText: String? = null,
    enabled: Boolean = true,
    danger: Boolean = false,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 4.dp)
            .alpha(if (enabled) 1f else 0.5f),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the texts all the width the action text leaves free, which keeps the
        // action text at the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                title,
                color = if (danger) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyLarge,
            )
            Text(
                text = subtitle,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // A non-null but empty action text still draws an empty Text. This happens for RUNNING
        // when no percentage is known.
        if (actionText != null) {
            Text(actionText, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
        }
    }
}

/**
 * A title, an optional subtitle and a trailing Switch in one row. Only the Switch reacts to taps,
 * and the caller owns the checked state and must update it in onCheckedChange.
 */
@Composable
internal fun SettingSwitch(
    title: String,
    subtitle: String? = null,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge)
            if (subtitle != null) {
                Text(
                    text = subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/**
 * The when covers each sound option and is used as an expression, so a new option will not compile
 * until it gets a label here.
 */
private fun soundLabel(option: KeyboardSoundOption): String = when (option) {
    KeyboardSoundOption.OFF -> "关闭"
    KeyboardSoundOption.SOFT -> "柔和"
    KeyboardSoundOption.CRISP -> "清脆"
    KeyboardSoundOption.ROUND -> "圆润"
}

/**
 * Delay between download status queries in the polling effect.
 */
private const val DOWNLOAD_PROGRESS_POLL_INTERVAL_MS = 500L

/**
 * A null status means no download is known, so the row offers a fresh download. For RUNNING, a
 * known percentage of 42 shows as "正在下载 42%"; without one, only the plain text is shown.
 */
private fun updateStatusSubtitle(status: ApkDownloadStatus?): String = when (status?.stage) {
    null -> "下载最新 APK"
    ApkDownloadStage.PENDING -> "等待下载"
    ApkDownloadStage.RUNNING -> status.progressPercent?.let { "正在下载 $it%" } ?: "正在下载"
    ApkDownloadStage.PAUSED -> "下载已暂停，将自动断点续传"
    ApkDownloadStage.SUCCESSFUL -> "下载完成，可以安装"
    ApkDownloadStage.FAILED -> "下载失败"
}

/**
 * The short action label for each stage, drawn at the row's end. RUNNING shows the bare percentage
 * when known and an empty string otherwise.
 */
private fun updateStatusAction(status: ApkDownloadStatus?): String = when (status?.stage) {
    null -> "下载"
    ApkDownloadStage.PENDING -> "等待"
    ApkDownloadStage.RUNNING -> status.progressPercent?.let { "$it%" } ?: ""
    ApkDownloadStage.PAUSED -> "续传中"
    ApkDownloadStage.SUCCESSFUL -> "安装"
    ApkDownloadStage.FAILED -> "重试"
}

/**
 * Shows fixed text in a scrolling column: the app's emoji mark, name, version, a short description
 * and its open-source licence notes.
 */
@Composable
fun AboutScreen(onBack: () -> Unit) {
    ScreenScaffold {
        ScreenHeader(title = "关于", onBack = onBack)
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
        ) {
            Text("⌨️", style = MaterialTheme.typography.displayMedium)
            Spacer(Modifier.height(8.dp))
            Text(
                "轻言键盘",
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
            )
            Text(
                "版本 1.0.0",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "一款懂语境的 AI 输入法：候选词、AI 帮回、AI 润色、开场白与个性化键盘皮肤。",
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(24.dp))
            SectionTitle("开源许可")
            // trimIndent strips the shared leading indentation from the raw string, so the licence
            // lines start at the left edge while the blank lines between entries remain.
            Text(
                """
                Apache License 2.0

                PinyinIME（拼音输入引擎）
                基于 Android Open Source Project 的 PinyinIME C++ 引擎，
                版权归其原贡献者所有，遵循 Apache License 2.0 许可。

                AndroidX / Jetpack Compose
                版权归 The Android Open Source Project 及各贡献者所有，
                遵循 Apache License 2.0 许可。

                kotlinx.serialization
                版权归 JetBrains 及各贡献者所有，遵循 Apache License 2.0 许可。
                """.trimIndent(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(24.dp))
        }
    }
}
