/*
 * Builds the home screen as a scaffold whose bottom bar switches among three tabs: the keyboard
 * tab drawn here, plus persona and scene market content. Every navigation leaves through the one
 * onNavigate callback, using literal route strings or ones built by Route helpers. The keyboard
 * tab rechecks whether the input method is enabled on each resume and shows a setup card while it
 * is not. It also shows a self-contained chat trial card and a two-column grid of feature cards
 * whose details are read from stores while composing. The trial card keeps its typed text and at
 * most one sent reply in remembered state, and reset clears both.
 */
package com.brarevan.swords.ui.home

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.brarevan.swords.R
import com.brarevan.swords.core.model.UserGender
import com.brarevan.swords.core.store.ChineseLayoutSettings
import com.brarevan.swords.core.store.CustomMessageStore
import com.brarevan.swords.core.store.KeyboardThemeSettings
import com.brarevan.swords.core.store.PersonaSelectionStore
import com.brarevan.swords.core.store.PolishSceneSelectionStore
import com.brarevan.swords.core.store.UserProfileStore
import com.brarevan.swords.ime.keyboard.ChineseLayout
import com.brarevan.swords.ui.navigation.Route
import com.brarevan.swords.ui.personas.PersonaMarketContent
import com.brarevan.swords.ui.scenes.SceneMarketContent
import com.brarevan.swords.ui.theme.AppColors
import com.brarevan.swords.ui.theme.LocalAppColors
import com.brarevan.swords.ui.theme.Palette
import com.brarevan.swords.ui.util.KeyboardActivation

@Composable
fun HomeScreen(
    onNavigate: (String) -> Unit
) {
    // This index drives both the selected flag of the bottom bar items and the when below. Because
    // it is held with remember, it starts at 0, the keyboard tab, whenever this composable enters
    // composition anew.
    var selectedTab by remember { mutableIntStateOf(0) }
    val colors = LocalAppColors.current

    Scaffold(
        bottomBar = {
            NavigationBar(containerColor = colors.surface) {
                // The callback writes the tapped index back, which recomposes the when below so it
                // shows the chosen tab.
                homeScreenNavigationItems(selectedTab) { selectedTab = it }
            }
        },
        containerColor = colors.canvas
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentAlignment = Alignment.TopStart
        ) {
            // Only 0, 1 and 2 have branches; any other index would leave the Box empty. The bar's
            // items emit exactly these three indices, in the same order.
            when (selectedTab) {
                // The settings route is built here once and reused: the grid's last card reaches
                // it through this same onOpenSettings lambda.
                0 -> KeyboardHomeContent(
                    onNavigate = onNavigate,
                    onOpenSettings = { onNavigate("settings") }
                )
                // The detail route is built by Route.personaDetail from the id the market passes
                // back, while managing uses a fixed route string.
                1 -> PersonaMarketContent(
                    onOpenPersonaDetail = { onNavigate(Route.personaDetail(it)) },
                    onOpenMyPersonas = { onNavigate("personas_manage") }
                )
                // Route.sceneEditor() is called with no arguments, so the editor opens for a new
                // scene rather than an existing one.
                2 -> SceneMarketContent(
                    onOpenScene = { onNavigate(Route.sceneDetail(it)) },
                    onManage = { onNavigate("scenes_manage") },
                    onCreate = { onNavigate(Route.sceneEditor()) }
                )
            }
        }
    }
}

@Composable
private fun KeyboardHomeContent(
    onNavigate: (String) -> Unit,
    onOpenSettings: () -> Unit
) {
    // The context serves both the enabled check and the launch of the system input method settings
    // from the guide card.
    val context = LocalContext.current
    val colors = LocalAppColors.current
    // Read when this content enters composition and again on every resume, such as coming back
    // from system settings, where the keyboard may just have been enabled.
    var keyboardEnabled by remember { mutableStateOf(KeyboardActivation.isEnabled(context)) }
    // Assigning a mutableStateOf value that equals the current one does not invalidate readers. A
    // resume that finds the same state therefore leaves the layout untouched, while a change shows
    // or hides the guide card.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { keyboardEnabled = KeyboardActivation.isEnabled(context) }

    // Padding comes after verticalScroll, so the 20/24dp insets belong to the scrolled content and
    // move with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 24.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("我的键盘", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            TextButton(onClick = onOpenSettings) { Text("设置") }
        }

        Spacer(Modifier.height(16.dp))

        // The guide card appears only while the keyboard is reported as not enabled, per the value
        // read above.
        if (!keyboardEnabled) {
            // This opens the system input method settings, not the app's settings route. Coming
            // back from there fires ON_RESUME, which rereads the flag and removes this card once
            // enabling has taken effect.
            KeyboardGuideCard(onOpenSettings = { KeyboardActivation.openInputMethodSettings(context) })
            Spacer(Modifier.height(16.dp))
        }
        // The trial card is shown whether or not the keyboard is enabled.
        TrialCard()
        Spacer(Modifier.height(24.dp))

        Text("键盘设置", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(12.dp))

        // The stores are read directly while composing, so each detail line shows the value as of
        // the latest recomposition of this content. The fifth card's detail is chosen by comparing
        // the current layout with NINE_KEY, and every other layout shows the 26-key label.
        val featureCards = listOf(
            FeatureCard(
                emoji = "👤",
                title = "聊天风格管理",
                detail = "${PersonaSelectionStore.selectedPersonas().size} 个风格",
                tint = Palette.accent,
                action = { onNavigate("personas_manage") }
            ),
            FeatureCard(
                emoji = "💬",
                title = "聊天对象管理",
                detail = "${PolishSceneSelectionStore.selectedScenes().size} 个聊天对象",
                tint = Palette.femaleChoice,
                action = { onNavigate("scenes_manage") }
            ),
            FeatureCard(
                emoji = "✏️",
                title = "自定义消息",
                detail = "${CustomMessageStore.allMessages().size} 条消息",
                tint = Color(0xFFAF52DE),
                action = { onNavigate("messages") }
            ),
            FeatureCard(
                emoji = "🎨",
                title = "键盘皮肤",
                detail = KeyboardThemeSettings.selected.title,
                tint = Color(0xFF30B0C7),
                action = { onNavigate("themes") }
            ),
            FeatureCard(
                emoji = "⌨️",
                title = "键盘模式",
                detail = if (ChineseLayoutSettings.layout == ChineseLayout.NINE_KEY) {
                    "9键模式"
                } else {
                    "26键模式"
                },
                tint = Palette.accent,
                action = { onNavigate("keyboard_layout") }
            ),
            FeatureCard(
                emoji = "⚙️",
                title = "设置",
                detail = "偏好与权限",
                tint = Color(0xFFFF9500),
                action = { onOpenSettings() }
            )
        )

        // Six cards chunk into three rows of two: [0,1], [2,3], [4,5]. An odd count such as five
        // would leave a last row holding one card.
        val cardRows = featureCards.chunked(2)
        // rowIndex is used only to decide whether a vertical gap follows the row.
        cardRows.forEachIndexed { rowIndex, rowCards ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each card gets weight 1, so a full row splits the width left after the 12dp gap
                // into two equal halves.
                rowCards.forEach { card ->
                    HomeFeatureCard(
                        card = card,
                        modifier = Modifier.weight(1f)
                    )
                }
                // A lone card is paired with a weighted spacer so it keeps half the width instead
                // of stretching across the row. With the current six cards this branch is never
                // taken.
                if (rowCards.size == 1) {
                    Spacer(Modifier.weight(1f))
                }
            }
            // Gaps go only between rows, so three rows get two 12dp spacers and no trailing one.
            if (rowIndex != cardRows.lastIndex) {
                Spacer(Modifier.height(12.dp))
            }
        }
    }
}

/**
 * Draws one grid tile: the whole card is clickable with the card's action, and its fixed 132dp
 * height keeps both cards in a row equally tall. Title and detail are capped at two lines each to
 * stay within that height.
 */
@Composable
private fun HomeFeatureCard(
    card: FeatureCard,
    modifier: Modifier = Modifier
) {
    val colors = LocalAppColors.current

    Card(
        onClick = card.action,
        modifier = modifier.height(132.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = colors.homeCardSurface),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(14.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // The emoji sits on a 42dp rounded square filled with the card's own tint at 14%
                // alpha, so each card's tile follows its tint field.
                Box(
                    modifier = Modifier
                        .size(42.dp)
                        .background(card.tint.copy(alpha = 0.14f), RoundedCornerShape(11.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    Text(card.emoji, style = MaterialTheme.typography.titleMedium)
                }
                // SpaceBetween pushes this chevron to the top end, opposite the emoji tile.
                Text(
                    "›",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.titleMedium
                )
            }

            Spacer(Modifier.height(14.dp))

            Text(
                card.title,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                style = MaterialTheme.typography.titleMedium
            )
            Spacer(Modifier.height(4.dp))
            Text(
                card.detail,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 2,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * Prompts the user to enable the keyboard. Its only input is the button callback, which the caller
 * points at the system input method settings.
 */
@Composable
private fun KeyboardGuideCard(onOpenSettings: () -> Unit) {
    val colors = LocalAppColors.current

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = colors.surface
    ) {
        Column(modifier = Modifier.padding(20.dp)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                Box(
                    modifier = Modifier
                        .size(52.dp)
                        .background(Color(0xFFFF9500).copy(alpha = 0.12f), RoundedCornerShape(14.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    Text("⌨️", style = MaterialTheme.typography.titleLarge)
                }
                // Giving the text column weight 1 lets it take the width left after the 52dp tile
                // and 16dp gap, so long text wraps inside the card.
                Column(modifier = Modifier.weight(1f)) {
                    Text("完成键盘设置", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "启用轻言键盘后即可使用全部功能",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
            Spacer(Modifier.height(16.dp))
            Button(
                onClick = onOpenSettings,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("去启用键盘")
            }
        }
    }
}

/**
 * Demo chat with two canned bubbles, an optional bubble for what the user sent, and an input row.
 * The user's avatar comes from UserProfileStore.gender. For any gender other than MALE or FEMALE,
 * both avatars are null and AvatarBox falls back to an emoji.
 */
@Composable
private fun TrialCard() {
    val context = LocalContext.current
    val colors = LocalAppColors.current
    val avatar = when (UserProfileStore.gender) {
        UserGender.MALE -> R.drawable.avatar_male
        UserGender.FEMALE -> R.drawable.avatar_female
        else -> null
    }
    // The chat partner is shown with the opposite avatar.
    val theirAvatar = when (UserProfileStore.gender) {
        UserGender.MALE -> R.drawable.avatar_female
        UserGender.FEMALE -> R.drawable.avatar_male
        else -> null
    }
    // This fixed incoming message is both shown in the first bubble and what the copy button
    // places on the clipboard.
    val copiedText = "我去洗澡了"
    val replyText = "去吧，回来记得给我消息，不然我会想入非非"
    // inputText mirrors the field's contents, and sentReply holds the last sent text. Only one
    // sent reply is kept, and each new send replaces it.
    var inputText by remember { mutableStateOf("") }
    var sentReply by remember { mutableStateOf<String?>(null) }

    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("键盘试用", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            // The reset button appears only when there is typed text or a sent reply, and it
            // clears both.
            if (inputText.isNotEmpty() || sentReply != null) {
                TextButton(onClick = {
                    inputText = ""
                    sentReply = null
                }) { Text("重置") }
            }
        }

        Spacer(Modifier.height(12.dp))

        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(24.dp),
            color = colors.homeCardSurface,
            border = BorderStroke(1.dp, Color.Black.copy(alpha = 0.12f))
        ) {
            Column(
                modifier = Modifier
                    .padding(horizontal = 14.dp)
                    .padding(top = 24.dp, bottom = 16.dp)
            ) {
                // The as? cast and the ?. call make the copy do nothing if the system service is
                // not a ClipboardManager. The clip is plain text labelled "text".
                ChatBubbleIncoming(
                    text = copiedText,
                    avatar = theirAvatar,
                    onCopy = {
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                        clipboard?.setPrimaryClip(ClipData.newPlainText("text", copiedText))
                    }
                )
                Spacer(Modifier.height(16.dp))
                // The canned reply always carries the tag badge, unlike a reply the user sends.
                ChatBubbleReply(
                    text = replyText,
                    tag = "#暧昧拉扯",
                    avatar = avatar
                )
                // A sent reply is appended below the canned one, uses the user's avatar and has no
                // tag.
                sentReply?.let {
                    Spacer(Modifier.height(16.dp))
                    ChatBubbleReply(text = it, tag = null, avatar = avatar)
                }

                Spacer(Modifier.height(80.dp))

                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    color = colors.canvas,
                    border = BorderStroke(1.dp, Color.Black.copy(alpha = 0.12f))
                ) {
                    // Blank input, whether empty or whitespace only, is ignored and stays in the
                    // field. For example, typing "  " and sending changes nothing, while "hi"
                    // becomes sentReply and the field is cleared.
                    TrialCardInput(
                        inputText = inputText,
                        onInputText = { inputText = it },
                        onSend = {
                            if (inputText.isNotBlank()) {
                                sentReply = inputText
                                inputText = ""
                            }
                        }
                    )
                }
            }
        }
    }
}

/**
 * Lays out the partner's message: avatar at the start, then the bubble, then a copy button. The
 * bubble's 4dp bottom-start corner points it toward the avatar.
 */
@Composable
private fun ChatBubbleIncoming(
    text: String,
    avatar: Int?,
    onCopy: () -> Unit
) {
    val colors = LocalAppColors.current
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Bottom
    ) {
        AvatarBox(avatar, colors)
        Surface(
            shape = RoundedCornerShape(16.dp, 16.dp, 16.dp, 4.dp),
            color = colors.canvas
        ) {
            Text(
                text,
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 11.dp)
            )
        }
        IconButton(
            onClick = onCopy,
            modifier = Modifier.offset(x = (-14).dp)
        ) {
            Text("📋")
        }
    }
}

/**
 * Mirrors the incoming bubble, with a 34dp spacer at the start and the avatar at the end. The
 * bubble's sharp 4dp corner is at the bottom end, next to that avatar.
 */
@Composable
private fun ChatBubbleReply(text: String, tag: String?, avatar: Int?) {
    val colors = LocalAppColors.current
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Bottom
    ) {
        Spacer(Modifier.width(34.dp))
        // With weight 1 and fill = false, the column may measure narrower than the space left for
        // short text, but never wider than that space.
        Column(Modifier.weight(1f, fill = false), horizontalAlignment = Alignment.End) {
            Box(contentAlignment = Alignment.TopStart) {
                Surface(
                    shape = RoundedCornerShape(16.dp, 16.dp, 4.dp, 16.dp),
                    color = colors.accentSoft.copy(alpha = 0.72f)
                ) {
                    Text(
                        text,
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 11.dp)
                    )
                }
                // When a tag is given, it is aligned to the bubble's top end and lifted 8dp by the
                // offset, so it overlaps the bubble's top edge.
                if (tag != null) {
                    Surface(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .offset(y = (-8).dp)
                            .padding(top = 2.dp, end = 2.dp),
                        shape = RoundedCornerShape(50),
                        color = Palette.accent
                    ) {
                        Text(
                            tag,
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                            color = Color.White,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            }
        }
        AvatarBox(avatar, colors)
    }
}

/**
 * Draws a 40dp circle in accentSoft. A non-null drawable is fitted inside with a 3dp inset;
 * otherwise an emoji stands in.
 */
@Composable
private fun AvatarBox(avatar: Int?, colors: AppColors) {
    Box(
        modifier = Modifier
            .size(40.dp)
            .background(colors.accentSoft, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        if (avatar != null) {
            Image(
                painter = painterResource(avatar),
                contentDescription = null,
                modifier = Modifier.padding(3.dp),
                contentScale = ContentScale.Fit
            )
        } else {
            Text("🙂", style = MaterialTheme.typography.titleMedium)
        }
    }
}

/** The bottom bar's tabs, in the order HomeScreen's content switches on: keyboard, styles, chat partners. */
@Composable
internal fun RowScope.homeScreenNavigationItems(selectedTab: Int, onSelect: (Int) -> Unit) {
    // The list index is both the selected test and the value sent to onSelect. An entry added here
    // without a matching branch in HomeScreen's when would show an empty content area.
    listOf("⌨️" to "键盘", "👤" to "风格", "💬" to "聊天对象").forEachIndexed { index, (icon, label) ->
        NavigationBarItem(
            selected = selectedTab == index,
            onClick = { onSelect(index) },
            icon = { Text(icon) },
            label = { Text(label) }
        )
    }
}

/** The trial card's text field with its send button. */
@Composable
private fun TrialCardInput(
    inputText: String,
    onInputText: (String) -> Unit,
    onSend: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 14.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            // BasicTextField has no placeholder of its own, so the hint is drawn beneath it in the
            // same Box and only while the field is empty.
            if (inputText.isEmpty()) {
                Text("用轻言键盘回复试试", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // The field is controlled. It always shows inputText, and each edit goes through
            // onInputText into TrialCard's state before it appears. singleLine keeps it to one
            // row.
            BasicTextField(
                value = inputText,
                onValueChange = onInputText,
                modifier = Modifier.fillMaxWidth(),
                textStyle = MaterialTheme.typography.bodyLarge.copy(color = MaterialTheme.colorScheme.onSurface),
                singleLine = true
            )
        }
        // Send is always enabled; ignoring blank input is left to TrialCard's onSend.
        TextButton(onClick = onSend) { Text("发送") }
    }
}
