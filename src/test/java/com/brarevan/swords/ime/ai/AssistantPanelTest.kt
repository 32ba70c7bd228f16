/*
 * Drives AssistantPanel inside a running keyboard service. Each test picks a mode through the
 * service and supplies text by clipboard, typed pinyin, emoji or an OCR result. It taps panel
 * TextViews found by label and waits until answers from the worker appear as TextViews. The worker
 * starts and consent is granted before the service, and tearDown destroys the service before
 * stopping the worker. Chosen options are committed into the EditText of KeyboardOnField, where
 * the tests read them.
 */
package com.brarevan.swords.ime.ai

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.brarevan.swords.KeyboardOnField
import com.brarevan.swords.core.ai.DeepSeekException
import com.brarevan.swords.core.ocr.ConversationImageOCR
import com.brarevan.swords.core.store.AIDataSharingConsentStore
import com.brarevan.swords.core.store.PersonaSelectionStore
import com.brarevan.swords.ime.ImagePickerActivity
import com.brarevan.swords.ime.keyboard.KeyDef
import com.brarevan.swords.ime.mode.AssistantMode
import com.brarevan.swords.startWorkerStandIn
import com.brarevan.swords.stubs.WorkerStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AssistantPanelTest {
    private lateinit var worker: WorkerStandIn
    private lateinit var keyboard: KeyboardOnField
    private val field get() = keyboard.field
    private val service get() = keyboard.ime
    private lateinit var panel: AssistantPanel

    @Before
    fun setUp() {
        worker = startWorkerStandIn()
        AIDataSharingConsentStore.grant()
        keyboard = KeyboardOnField()
        // The panel is found by walking the service window's whole view tree. single() fails if
        // there is none, or more than one.
        panel = views(service.window.window!!.decorView).filterIsInstance<AssistantPanel>().single()
    }

    @After
    fun tearDown() {
        keyboard.service.destroy()
        worker.stop()
    }

    private fun copy(text: String) {
        val clipboard = field.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("", text))
    }

    /**
     * Walks depth-first with each parent before its children, so texts() is in tree order and tap
     * picks the first TextView with that label.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    private fun texts(): List<TextView> = views(panel).filterIsInstance<TextView>()

    /**
     * performClick runs the click listener directly, with no touch geometry.
     */
    private fun tap(label: String) = texts().first { it.text.toString() == label }.performClick()

    /** Idles the main looper until a shown text satisfies [match]; returns those texts. */
    private fun await(match: (String) -> Boolean): List<String> {
        val deadline = System.currentTimeMillis() + 60_000
        while (true) {
            // idle runs everything due on the main looper, and then the loop sleeps so replies
            // from other threads can arrive. After 60 seconds it fails and lists the first 40
            // characters of each shown text.
            shadowOf(Looper.getMainLooper()).idle()
            val found = texts().map { it.text.toString() }.filter(match)
            if (found.isNotEmpty()) return found
            check(System.currentTimeMillis() < deadline) { "not shown; panel has ${texts().map { it.text.take(40) }}" }
            Thread.sleep(20)
        }
    }

    @Test
    fun replyToPastedTextCommitsAChosenOption() {
        service.onModeSelect(AssistantMode.REPLY)
        copy("今晚一起吃饭吗？")
        tap("粘贴")
        // Each option quotes the pasted message inside 「」 without its question mark. Tapping one
        // commits exactly its text.
        val options = await { "「今晚一起吃饭吗」" in it }
        assertEquals(3, options.size)
        tap(options[1])
        assertEquals(options[1], field.text.toString())
    }

    @Test
    fun analysisShowsSignalScoreAndSuggestions() {
        service.onModeSelect(AssistantMode.ANALYSIS)
        copy("今天好累，不想说话")
        tap("粘贴")
        // The signal title and score show as one text, with two spaces before the score.
        await { it == "需要安慰  62分" }
        // Texts containing 对方提到 are left out, so only the three suggestions that quote the message
        // are counted.
        assertEquals(3, await { "「今天好累」" in it && "对方提到" !in it }.size)
    }

    @Test
    fun greetingTypesGiveOpeners() {
        service.onOpenGreeting()
        tap("美食开场")
        val openers = await { "美食" in it && it != "美食开场" }
        assertEquals(3, openers.size)
        tap(openers[0])
        assertEquals(openers[0], field.text.toString())
    }

    /**
     * Composes the pinyin and commits the top candidate with space. In POLISH mode this goes into
     * the panel's draft, so the field stays empty.
     */
    private fun type(pinyin: String) {
        pinyin.forEach { service.onKey(KeyDef.Character(it.toString())) }
        service.onKey(KeyDef.Space)
    }

    @Test
    fun polishOfATypedDraftAndQuickPolishOverSelectedStyles() {
        service.onModeSelect(AssistantMode.POLISH)
        type("nihao")
        assertEquals("", field.text.toString())
        tap("开始润色")
        tap(await { it == "我想跟你说，你好！" }.single())
        assertEquals("我想跟你说，你好！", field.text.toString())

        // The draft view is found by its trailing | when it has text, or by its placeholder when
        // empty. Clicking it lets typing reach the draft again.
        texts().first { it.text.endsWith("|") || it.text == "输入要润色的话" }.performClick()
        type("zaijian")
        tap("快捷润色")
        val styled = await { "：" in it && "再见" in it }
        // Quick polish gives one styled text per selected persona, each with a full-width colon.
        assertEquals(PersonaSelectionStore.selectedPersonas().size, styled.size)
    }

    @Test
    fun polishSendModesPressEnterOnTapOrAfterTheInterval() {
        service.onModeSelect(AssistantMode.POLISH)
        // After this mode is chosen, tapping an option commits it followed by a newline.
        tap("点选即发")
        type("nihao")
        tap("开始润色")
        tap(await { it == "你好～" }.single())
        assertEquals("你好～\n", field.text.toString())

        texts().first { it.text == "输入要润色的话" }.performClick()
        tap("自动发送")
        // With the one-second interval chosen, the option commits at once, and the newline follows
        // only after the main looper clock moves on by a second.
        tap("1秒")
        type("nihao")
        tap("开始润色")
        tap(await { it == "你好～" }.single())
        assertEquals("你好～\n你好～", field.text.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("你好～\n你好～\n", field.text.toString())
    }

    @Test
    fun draftEditsCountCodePointsAndFollowTheCursor() {
        service.onModeSelect(AssistantMode.POLISH)
        // The draft becomes 😀ab, with the cursor moved back before b. The two deletes remove a and
        // then the whole emoji, and the field stays empty because edits go to the draft.
        service.onEmojiTap("😀")
        panel.insertIntoPolishDraft("ab")
        panel.movePolishDraftCursor(-1)
        assertEquals("😀a", panel.polishDraftTextBeforeCursor(10))
        service.onKey(KeyDef.Delete)
        service.onKey(KeyDef.Delete)
        assertEquals("", panel.polishDraftTextBeforeCursor(10))
        assertEquals("", field.text.toString())
    }

    /** The picker and its OCR run in ConversationImageOCRTest; here the recognised text comes back as OCR returns it. */
    @Test
    fun screenshotTextReachesAConversationReply() {
        service.onModeSelect(AssistantMode.REPLY)
        tap("截图")
        // The button starts ImagePickerActivity. The test then calls the OCR callback itself with
        // two lines, and each reply answers the last one.
        assertEquals(ImagePickerActivity::class.java.name, shadowOf(service).nextStartedActivity.component!!.className)
        ConversationImageOCR.onResult!!.invoke("你好\n周末有空吗", null)
        assertEquals(3, await { "「周末有空吗」" in it }.size)
    }

    @Test
    fun aRefusedRequestShowsItsMessage() {
        // With consent denied, the panel shows ConsentRequired's message and no registration
        // reaches the worker. After consent is granted, 4100 pasted characters bring back the
        // server's message instead.
        AIDataSharingConsentStore.deny()
        service.onModeSelect(AssistantMode.REPLY)
        copy("在吗")
        tap("粘贴")
        await { it == DeepSeekException.ConsentRequired.message }
        assertEquals(0, worker.registrations.get())

        AIDataSharingConsentStore.grant()
        copy("长".repeat(4100))
        tap("粘贴")
        await { it == "内容过长，请精简后重试" }
    }
}
