/*
 * Runs a three-step first-launch flow: a privacy consent page, then a page for picking personas,
 * then a page for picking chat scenes. ProfileOnboardingScreen holds the step index and the tick
 * lists, and passes them to the private page, header and button composables. Those composables
 * only draw and report taps through callbacks. Leaving step 0 requires accepting consent. The
 * local finish() function, reached from the last step's button or from skip, writes consent,
 * persona and scene choices to their stores, marks onboarding complete and then calls onDone.
 */
package com.brarevan.swords.ui.onboarding

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import com.brarevan.swords.R
import com.brarevan.swords.core.model.PersonaLibrary
import com.brarevan.swords.core.store.AIDataSharingConsentStore
import com.brarevan.swords.core.store.PersonaSelectionStore
import com.brarevan.swords.core.store.PolishSceneSelectionStore
import com.brarevan.swords.core.store.UserProfileStore
import com.brarevan.swords.ui.theme.LocalAppColors
import com.brarevan.swords.ui.theme.Palette

@Composable
fun ProfileOnboardingScreen(onDone: () -> Unit) {
    // Step 0 is the privacy page, 1 is the persona tags and 2 is the scene tags. It changes only
    // through the accept, next, back and finish paths below.
    var step by remember { mutableIntStateOf(0) }
    var showsConsentAlert by remember { mutableStateOf(false) }
    // The library list is captured once per composition entry. The check lists below are sized
    // from this same snapshot, so their indices stay aligned.
    val personas = remember { PersonaLibrary.all }
    // The scene whose id is "general" is never offered as a tag. Because the top-up in finish()
    // draws only from this list, it is never saved from here either.
    val scenes = remember { PolishSceneSelectionStore.allScenes().filterNot { it.id == "general" } }
    // Holds one Boolean per persona at the same index as personas. The state list makes toggles
    // trigger recomposition, and remember keeps the ticks across recompositions and while the user
    // moves back and forth between steps.
    val personaChecked = remember { mutableStateListOf<Boolean>().apply { List(personas.size) { false }.forEach { add(it) } } }
    val sceneChecked = remember { mutableStateListOf<Boolean>().apply { List(scenes.size) { false }.forEach { add(it) } } }
    val colors = LocalAppColors.current

    val isPrivacy = step == 0
    // The privacy step uses its own palette background, and the two tag steps share the canvas
    // color.
    val background = if (isPrivacy) Palette.privacyBackground else colors.onboardingCanvas

    // Shared by the header's skip button and the last step's button, so both paths persist the
    // same way. Skipping from step 1 saves the personas ticked so far along with any scene ticks
    // left from a visit to step 2.
    fun finish() {
        // Consent is recorded as denied only if it is still UNKNOWN, so a grant made on the
        // privacy page is never overwritten here.
        if (AIDataSharingConsentStore.status == AIDataSharingConsentStore.Status.UNKNOWN) {
            AIDataSharingConsentStore.deny()
        }

        // Maps ticked indices back to ids in list order. With nothing ticked, an empty persona
        // list is saved.
        val personaIds = personas.filterIndexed { i, _ -> personaChecked[i] }.map { it.id }
        val sceneIds = scenes.filterIndexed { i, _ -> sceneChecked[i] }.map { it.id }.toMutableList()

        // Top up the scene selection to at least five entries
        for (scene in scenes) {
            // For example, if the user ticked scenes at indices 3 and 7, the loop walks from index
            // 0 and appends the first three unticked ids, giving five. If six were ticked, it
            // breaks at once and keeps all six. If fewer than five scenes exist, every scene ends
            // up saved.
            if (sceneIds.size >= 5) break
            if (scene.id !in sceneIds) sceneIds.add(scene.id)
        }

        // The stores are written before completeOnboarding and onDone, so whatever runs after
        // onDone already sees the saved selections.
        PersonaSelectionStore.save(personaIds)
        PolishSceneSelectionStore.save(sceneIds)
        UserProfileStore.completeOnboarding()
        onDone()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(background),
    ) {
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            if (!isPrivacy) {
                // The header appears only on steps 1 and 2. Back from step 1 returns to the
                // privacy page, where consent has already been granted.
                OnboardingProgressHeader(
                    step = step,
                    total = 3,
                    onBack = { step -= 1 },
                    onNext = ::finish,
                )
            }

            // The weight lets the page take all the height left between the header and the bottom
            // buttons, keeping the buttons pinned at the bottom.
            Box(Modifier.weight(1f)) {
                when (step) {
                    0 -> PrivacyPage()
                    // Each toggle flips one entry of personaChecked. Since the list is state, the
                    // pill recolors on the next recomposition.
                    1 -> TagCloudPage(
                        title = "表达偏好",
                        subtitle = "添加喜欢的「风格」到键盘",
                        items = personas.map { TagItem(it.id, it.emoji, it.name) },
                        selected = personaChecked,
                        onToggle = { index -> personaChecked[index] = !personaChecked[index] },
                    )
                    2 -> TagCloudPage(
                        title = "常用关系",
                        subtitle = "添加你常用的「聊天对象」",
                        items = scenes.map { TagItem(it.id, it.emoji, it.name) },
                        selected = sceneChecked,
                        onToggle = { index -> sceneChecked[index] = !sceneChecked[index] },
                    )
                }
            }

            // On the privacy page, accept grants consent and jumps to step 1, and decline only
            // opens the alert. On later steps, the button advances until step 2, where it calls
            // finish().
            OnboardingBottomActions(
                isPrivacy = isPrivacy,
                isLast = step == 2,
                onAccept = {
                    AIDataSharingConsentStore.grant()
                    step = 1
                },
                onDecline = { showsConsentAlert = true },
                onNext = {
                    if (step == 2) finish() else step += 1
                },
            )
        }
    }

    // The dialog's only actions close it. The step stays at 0, so the flow cannot continue until
    // the user accepts.
    if (showsConsentAlert) {
        AlertDialog(
            onDismissRequest = { showsConsentAlert = false },
            confirmButton = { TextButton(onClick = { showsConsentAlert = false }) { Text("我知道了") } },
            title = { Text("需要你的同意") },
            text = { Text("轻言键盘需要你同意《用户协议》和《隐私协议》后才能继续使用。你可以随时在设置中撤回 AI 数据授权。") },
        )
    }
}

/**
 * Draws back and skip buttons above a rounded progress track whose fill reflects the current step
 * out of total.
 */
@Composable
private fun OnboardingProgressHeader(
    step: Int,
    total: Int,
    onBack: () -> Unit,
    onNext: () -> Unit,
) {
    val colors = LocalAppColors.current
    Column(Modifier.padding(horizontal = 20.dp).padding(top = 4.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth().height(44.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            TextButton(onClick = onBack) { Text("上一步") }
            Spacer(Modifier.weight(1f))
            TextButton(onClick = onNext) { Text("跳过") }
        }
        Spacer(Modifier.height(12.dp))
        Box(
            Modifier
                .fillMaxWidth()
                .height(5.dp)
                .background(colors.accentSoft.copy(alpha = 0.7f), RoundedCornerShape(50))
        ) {
            // The fill width is (step + 1) / total of the track. With total 3, step 1 fills two
            // thirds and step 2 fills it completely. Because this header is hidden on step 0, the
            // smallest fill ever shown is two thirds.
            Box(
                Modifier
                    .fillMaxWidth((step + 1f) / total)
                    .height(5.dp)
                    .background(Palette.accent, RoundedCornerShape(50))
            )
        }
    }
}

/**
 * Builds the scrollable welcome page: an image, a heading, agreement text with two tappable links
 * and the data disclosure sections.
 */
@Composable
private fun PrivacyPage() {
    val linkStyles = TextLinkStyles(
        style = SpanStyle(
            color = Color.White,
            fontWeight = FontWeight.SemiBold,
            textDecoration = TextDecoration.Underline
        )
    )
    // Each LinkAnnotation.Url span is opened through Compose's URI handler when tapped, and it is
    // drawn with the white underlined style above. The plain text between the spans keeps the
    // dimmed body color set on the Text.
    val privacyDescription = buildAnnotatedString {
        append("请阅读")
        withLink(LinkAnnotation.Url("https://keyboard.example/terms", linkStyles)) { append("《用户协议》") }
        append("和")
        withLink(LinkAnnotation.Url("https://keyboard.example/privacy.html", linkStyles)) { append("《隐私协议》") }
        append("，了解我们如何处理和保护你的信息。选择“同意并继续”，即表示你已阅读并同意上述协议，并授权在你主动使用 AI 功能时发送下方所列数据。")
    }
    // Scrolling keeps the long disclosure text reachable on short screens, since this page gets
    // only the height left above the buttons.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 32.dp)
    ) {
        Spacer(Modifier.height(24.dp))
        // The Surface's rounded shape clips the cropped image to 30dp corners. Its transparent
        // color adds no fill behind the image.
        Surface(
            modifier = Modifier.size(width = 95.dp, height = 150.dp),
            shape = RoundedCornerShape(30.dp),
            color = Color.Transparent,
        ) {
            Image(
                painter = painterResource(R.drawable.onboarding_privacy),
                contentDescription = null,
                contentScale = ContentScale.Crop,
            )
        }
        Spacer(Modifier.height(14.dp))
        Text("欢迎使用「轻言键盘」", style = MaterialTheme.typography.headlineMedium, color = Color.White, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(14.dp))
        Text(
            text = privacyDescription,
            style = MaterialTheme.typography.bodyMedium,
            color = Color.White.copy(alpha = 0.74f),
        )
        Spacer(Modifier.height(28.dp))
        PrivacyDisclosure()
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun PrivacyDisclosure() {
    // Lays out three title-and-body sections with a thin divider between each pair, spaced 18dp
    // apart.
    Column(
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        DisclosureSection(
            title = "会发送的数据",
            body = "当你主动使用 AI 回复、润色、分析或开场白时，会发送你提交、粘贴或从截图识别的文本，以及所选风格、聊天对象和你主动填写的可选资料。",
        )
        DisclosureDivider()
        DisclosureSection(
            title = "数据接收方",
            body = "数据会先通过 Cloudflare 托管的轻言键盘代理服务安全传输，再发送给 DeepSeek 模型服务生成结果。",
        )
        DisclosureDivider()
        DisclosureSection(
            title = "你的选择",
            body = "拒绝不会影响普通中英文输入和本地候选词。你可以稍后在设置中授权或撤回授权。未经同意，应用不会发送 AI 请求。",
        )
    }
}

/**
 * Stacks a white title over dimmed body text, matching the opacity of the agreement text above.
 */
@Composable
private fun DisclosureSection(title: String, body: String) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = title,
            style = MaterialTheme.typography.titleSmall,
            color = Color.White,
        )
        Text(
            text = body,
            style = MaterialTheme.typography.bodySmall,
            color = Color.White.copy(alpha = 0.74f),
        )
    }
}

@Composable
private fun DisclosureDivider() {
    // A 1dp-tall, full-width Spacer with a translucent background serves as the line between
    // sections.
    Spacer(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(Color.White.copy(alpha = 0.16f))
    )
}

/**
 * Shows a centered heading and a wrapping cloud of pills. The selected list is read at the same
 * index as items, so it must have at least items.size entries.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun TagCloudPage(
    title: String,
    subtitle: String,
    items: List<TagItem>,
    selected: List<Boolean>,
    onToggle: (Int) -> Unit,
) {
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
            .padding(top = 16.dp)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(title.uppercase(), style = MaterialTheme.typography.labelMedium, color = Palette.accent, fontWeight = FontWeight.Bold)
            Text(subtitle, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(50.dp))
        // FlowRow wraps pills onto new lines as they run out of width, with 10dp between pills and
        // 14dp between rows.
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The index, not the item id, is reported back, since the caller's check list is keyed
            // by position.
            items.forEachIndexed { index, item ->
                TagPill(
                    item = item,
                    selected = selected[index],
                    onClick = { onToggle(index) },
                )
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Draws one pill-shaped tag. A selected tag gets an accent fill, white text and an accent border,
 * and an unselected tag gets a surface fill and a faint outline.
 */
@Composable
private fun TagPill(item: TagItem, selected: Boolean, onClick: () -> Unit) {
    val colors = LocalAppColors.current
    val background = if (selected) Palette.accent else colors.surface
    val textColor = if (selected) Color.White else MaterialTheme.colorScheme.onSurface
    Surface(
        modifier = Modifier
            .height(50.dp)
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(50),
        color = background,
        border = if (selected) androidx.compose.foundation.BorderStroke(1.dp, Palette.accent) else androidx.compose.foundation.BorderStroke(1.dp, MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.16f)),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            Text(item.emoji, style = MaterialTheme.typography.bodyLarge, color = textColor)
            Text(item.title, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold, color = textColor)
        }
    }
}

/**
 * Shows accept and decline buttons on the privacy page, and otherwise one button labeled finish on
 * the last step or next before it.
 */
@Composable
private fun OnboardingBottomActions(
    isPrivacy: Boolean,
    isLast: Boolean,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
    onNext: () -> Unit,
) {
    // The larger bottom padding on the tag steps raises the button higher than on the privacy
    // page.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, top = 12.dp, end = 20.dp, bottom = if (isPrivacy) 64.dp else 108.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (isPrivacy) {
            Button(
                onClick = onAccept,
                modifier = Modifier.width(280.dp).height(52.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Palette.onboardingPrimary, contentColor = Color.White),
            ) {
                Text("同意并继续", fontWeight = FontWeight.SemiBold)
            }
            TextButton(onClick = onDecline, modifier = Modifier.height(40.dp)) {
                Text("不同意", color = Color.White.copy(alpha = 0.74f))
            }
        } else {
            Button(
                onClick = onNext,
                modifier = Modifier.width(240.dp).height(52.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Palette.accent,
                    contentColor = Color.White,
                    disabledContainerColor = Palette.accent,
                    disabledContentColor = Color.White,
                ),
            ) {
                Text(if (isLast) "完成" else "下一步", fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
