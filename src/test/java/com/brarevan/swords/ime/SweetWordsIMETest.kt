/*
 * Drives the keyboard service end to end. Keys go in through ime.onKey and the other listener
 * calls, or as touch events dispatched to the KeyboardView found in the service window. Each test
 * reads the outcome from the EditText or from the view's render state. Setup stores a QWERTY
 * Chinese layout, clipboard suggestions off and KEYBOARD as the last assistant mode before any
 * test starts its field. stop destroys each service before another one starts.
 */
package com.brarevan.swords.ime

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.brarevan.swords.KeyboardOnField
import com.brarevan.swords.clearDefaults
import com.brarevan.swords.core.store.AIDataSharingConsentStore
import com.brarevan.swords.core.store.AINextWordPredictionSettings
import com.brarevan.swords.core.store.ChineseLayoutSettings
import com.brarevan.swords.core.store.PasteboardSuggestionSettings
import com.brarevan.swords.ime.keyboard.ChineseLayout
import com.brarevan.swords.ime.keyboard.KeyDef
import com.brarevan.swords.ime.mode.AssistantMode
import com.brarevan.swords.ime.view.KeyboardRenderState
import com.brarevan.swords.ime.view.KeyboardView
import com.brarevan.swords.startWorkerStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The keyboard service on a text field of a host activity, joined as the launcher joins it:
 * what the service commits lands in the EditText. Keys go in through the service's
 * KeyboardView.Listener, or as touches on the KeyboardView it draws.
 */
@RunWith(RobolectricTestRunner::class)
class SweetWordsIMETest {
    /**
     * Null between tests. start replaces it and stop destroys its service, so field and ime work
     * only after start.
     */
    private var keyboard: KeyboardOnField? = null
    private val field get() = keyboard!!.field
    private val ime get() = keyboard!!.ime

    @Before
    fun resetSettings() {
        clearDefaults()
        // These settings are stored before start, and tests that need another value, such as the
        // nine-key test, change it before calling start.
        ChineseLayoutSettings.layout = ChineseLayout.QWERTY
        PasteboardSuggestionSettings.isEnabled = false
        AssistantMode.KEYBOARD.saveAsLastSelected()
    }

    // The native engine is one per process: each service lets it go when it is destroyed.
    @After
    fun stop() {
        keyboard?.service?.destroy()
        keyboard = null
    }

    private fun start(configure: EditText.() -> Unit = {}) {
        // Any earlier service is destroyed first. This lets a test call start twice, as the
        // return-key test does, without two services holding the one native engine.
        stop()
        keyboard = KeyboardOnField(configure)
    }

    private fun text() = field.text.toString()

    /**
     * Feeds keys straight to onKey, bypassing the view's hit testing.
     */
    private fun key(vararg keys: KeyDef) = keys.forEach { ime.onKey(it) }

    private fun type(letters: String) = letters.forEach { ime.onKey(KeyDef.Character(it.toString())) }

    private fun keyboardView(): KeyboardView {
        // The window's inputArea holds the input view as its first child, and the single
        // KeyboardView is one of that root's children.
        val inputArea = ime.window.window!!.decorView.findViewById<ViewGroup>(android.R.id.inputArea)!!
        val root = inputArea.getChildAt(0) as ViewGroup
        val view = (0 until root.childCount).map(root::getChildAt).filterIsInstance<KeyboardView>().single()
        // The view is measured at full display width with unconstrained height and laid out at the
        // origin. This gives it real width and height, which tap coordinates and the space-row
        // offset rely on.
        view.measure(
            View.MeasureSpec.makeMeasureSpec(view.resources.displayMetrics.widthPixels, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
        )
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        return view
    }

    /** What the service last handed its view to draw (the view keeps it to itself). */
    private fun renderState(): KeyboardRenderState =
        KeyboardView::class.java.getDeclaredField("state").apply { isAccessible = true }.get(keyboardView()) as KeyboardRenderState

    private fun touch(view: View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        // Down time and event time are the same instant. The event is recycled once dispatch
        // returns.
        val event = MotionEvent.obtain(now, now, action, x, y, 0)
        view.dispatchTouchEvent(event)
        event.recycle()
    }

    /** A tap on the keyboard view at (x, y) in dp; a negative y counts from the bottom edge. */
    private fun tap(xDp: Float, yDp: Float) {
        val view = keyboardView()
        val density = view.resources.displayMetrics.density
        // Converts dp to pixels. For example, with density 2 on an 800-px-wide view, xDp 10 gives
        // 20 px and xDp -10 gives 780 px.
        val x = if (xDp < 0) view.width + xDp * density else xDp * density
        val y = if (yDp < 0) view.height + yDp * density else yDp * density
        touch(view, MotionEvent.ACTION_DOWN, x, y)
        touch(view, MotionEvent.ACTION_UP, x, y)
    }

    // The view's bands, in dp from the top: mode bar at 8, candidate bar at 38, keys from 88.
    private val candidateBarY = 59f
    /**
     * -33 dp from the bottom edge lands in the bottom key row, where the space key sits at
     * mid-width. candidateBarY at 59 dp lies between the candidate bar's top at 38 and the keys at
     * 88.
     */
    private val spaceRowY = -33f

    @Test
    fun qwertyPinyinAndSpaceCommitTheTopCandidate() {
        start()
        // While composing, letters show in the field as raw pinyin, and space replaces them with
        // the first candidate.
        type("nihao")
        assertEquals("nihao", text())
        key(KeyDef.Space)
        assertEquals("你好", text())
    }

    @Test
    fun nineKeyDigitsShowPinyinAndAPickedSyllableLeadsTheCandidates() {
        ChineseLayoutSettings.layout = ChineseLayout.NINE_KEY
        start()
        "64426".forEach { ime.onKey(KeyDef.Digit(it.toString())) }
        // The five nine-key digits compose a preedit that starts with ni.
        val preedit = text()
        assertTrue(preedit, preedit.startsWith("ni"))
        // Choosing syllable 1 changes the preedit. Its first two letters before the separator are
        // kept to prove the committed candidate followed a syllable whose first two letters differ
        // from the start of the original preedit.
        ime.onT9SyllableTap(1)
        assertNotEquals(preedit, text())
        val syllable = text().substringBefore('\'').take(2)
        ime.onCandidateTap(0)
        // The committed text lies entirely in U+4E00 to U+9FFF, so a candidate replaced the
        // pinyin.
        assertTrue(text(), text().isNotEmpty() && text().all { it in '\u4e00'..'\u9fff' })
        assertTrue(syllable, !preedit.startsWith(syllable))
    }

    @Test
    fun englishNumberAndSymbolPagesAndCapsLock() {
        start()
        // After LanguageToggle, letters commit at once. One shift press upper-cases only the next
        // letter, and a long press locks caps until shift is pressed again, which gives hiAbCDe.
        key(KeyDef.LanguageToggle)
        type("hi")
        key(KeyDef.Shift)
        type("ab")
        ime.onShiftLongPress()
        type("cd")
        key(KeyDef.Shift)
        type("e")
        assertEquals("hiAbCDe", text())
        // Back in Chinese, number and symbol keys commit at once instead of composing pinyin.
        key(KeyDef.LanguageToggle, KeyDef.ModeToggle)
        type("1")
        key(KeyDef.SymbolToggle)
        type("【")
        key(KeyDef.ModeToggle)
        // With nothing composing, space commits a plain space after the symbol.
        key(KeyDef.Space)
        assertEquals("hiAbCDe1【 ", text())
    }

    @Test
    fun returnPerformsTheEditorActionOrBreaksTheLine() {
        var action = -1
        // The field asks for IME_ACTION_SEND. Return must fire that action through the listener
        // and insert nothing.
        start {
            imeOptions = EditorInfo.IME_ACTION_SEND
            inputType = InputType.TYPE_CLASS_TEXT
            setOnEditorActionListener { _, id, _ -> action = id; true }
        }
        key(KeyDef.Return)
        assertEquals(EditorInfo.IME_ACTION_SEND, action)
        assertEquals("", text())

        start { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE }
        // A multi-line field asks for no enter action: the key says what it does.
        assertEquals("换行", renderState().returnLabel)
        // While composing, return keeps the typed letters as they are; the next one breaks the line.
        type("ok")
        // Composing changes the label. The first return then commits the raw letters, and the
        // second one inserts a newline.
        assertEquals("确定", renderState().returnLabel)
        key(KeyDef.Return)
        assertEquals("ok", text())
        key(KeyDef.Return)
        assertEquals("ok\n", text())
    }

    @Test
    fun anAiPredictionTappedWhileComposingReplacesTheComposition() {
        // The worker from startWorkerStandIn answers predictions. Consent is granted and
        // prediction turned on before the service starts.
        val worker = startWorkerStandIn()
        try {
            AIDataSharingConsentStore.grant()
            AINextWordPredictionSettings.isEnabled = true
            start()
            type("wo")
            key(KeyDef.Space)
            // Predictions arrive asynchronously. The loop idles the main looper in 50 ms steps and
            // sleeps so other threads can progress, and it fails after 30 seconds.
            val deadline = System.currentTimeMillis() + 30_000
            while ("想" !in renderState().candidates) {
                check(System.currentTimeMillis() < deadline) { "no prediction after 我" }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                Thread.sleep(20)
            }
            type("ni")
            // The prediction's index is looked up by its text, since its place in the bar is not
            // fixed. The composing ni is dropped, not committed.
            ime.onCandidateTap(renderState().candidates.indexOf("想"))
            assertEquals("我想", text())
            // The composer starts afresh: space has nothing left to commit.
            key(KeyDef.Space)
            assertEquals("我想 ", text())
        } finally {
            worker.stop()
        }
    }

    @Test
    fun deleteRemovesOneCharacterAndClearEmptiesTheField() {
        start()
        key(KeyDef.LanguageToggle)
        type("abcd")
        key(KeyDef.Delete)
        // onDeleteRepeat removes one more character, so two of the four letters are gone.
        ime.onDeleteRepeat()
        assertEquals("ab", text())
        key(KeyDef.Clear)
        assertEquals("", text())
    }

    @Test
    fun doubleSpaceGivesAFullStopOnce() {
        start()
        key(KeyDef.LanguageToggle)
        type("hi")
        // Three spaces after a word leave exactly "hi. ": the full stop is inserted only once.
        key(KeyDef.Space, KeyDef.Space, KeyDef.Space)
        assertEquals("hi. ", text())
        // SystemClock.sleep moves the Robolectric clock on by a second, so the next spaces are not
        // paired with the earlier ones. In Chinese, two spaces give a full-width stop with no
        // space after it.
        SystemClock.sleep(1_000)
        key(KeyDef.LanguageToggle)
        key(KeyDef.Space, KeyDef.Space)
        assertEquals("hi. 。", text())
    }

    @Test
    fun spaceDragOnTheViewMovesTheCursor() {
        start()
        key(KeyDef.LanguageToggle)
        type("hello")
        val view = keyboardView()
        val density = view.resources.displayMetrics.density
        val x = view.width / 2f
        val y = view.height + spaceRowY * density
        touch(view, MotionEvent.ACTION_DOWN, x, y)
        // Ten dp a character: 25 dp left moves two, and the rest carries into the next move.
        touch(view, MotionEvent.ACTION_MOVE, x - 25 * density, y)
        assertEquals(3, field.selectionStart)
        // The second move adds 5 dp to the 5 dp carried over, which makes 10 dp and one more
        // character, so the cursor goes from 3 to 2. The up event only ends the drag, and the text
        // is unchanged.
        touch(view, MotionEvent.ACTION_MOVE, x - 30 * density, y)
        touch(view, MotionEvent.ACTION_UP, x - 30 * density, y)
        assertEquals(2, field.selectionStart)
        assertEquals("hello", text())
    }

    @Test
    fun candidatePagingShowsTheNextCandidatesInTheBar() {
        start()
        type("ni")
        // A tap 12 dp from the left of the candidate bar commits the first visible candidate.
        tap(12f, candidateBarY)
        val first = text()
        type("ni")
        // After paging, the same spot commits a candidate from the next page, and it must differ
        // from the first pick.
        ime.onCandidatePage(1)
        tap(12f, candidateBarY)
        val paged = text().removePrefix(first)
        assertTrue(paged, paged.isNotEmpty() && paged.all { it in '\u4e00'..'\u9fff' })
        assertNotEquals(first, paged)
    }

    @Test
    fun emojiPanelCommitsTheShippedEmojiAndItsBackspaceRemovesOne() {
        start()
        key(KeyDef.EmojiToggle)
        // In the emoji panel, 26 dp in and 110 dp down hits the first emoji of the shown category.
        // Category 3 puts a different emoji in that spot.
        tap(26f, 110f)
        assertEquals("😀", text())
        ime.onEmojiCategoryTap(3)
        tap(26f, 110f)
        assertEquals("😀🐶", text())
        // Backspace removes the whole emoji, which is two UTF-16 chars, and leaves the first emoji
        // intact.
        ime.onEmojiBackspace()
        assertEquals("😀", text())
        ime.onEmojiClose()
        type("a")
        assertEquals("😀a", text())
    }

    @Test
    fun clipboardChipPastesOnceWhenTheSettingIsOn() {
        PasteboardSuggestionSettings.isEnabled = true
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip is set before start. The second tap at the same spot adds nothing, so the clip
        // is pasted only once.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "复制的话"))
        start()
        tap(20f, candidateBarY)
        tap(20f, candidateBarY)
        assertEquals("复制的话", text())
    }

    @Test
    fun settingsSheetSwitchesTheChineseLayout() {
        start()
        // The keyboard's own mode button opens the sheet; its right-hand option is the nine-key pad.
        tap(20f, 23f)
        val view = keyboardView()
        // Three quarters of the width in px, divided by density, gives a dp x coordinate in the
        // right half of the sheet. 176 dp down reaches its option row.
        tap(view.width * 0.75f / view.resources.displayMetrics.density, 176f)
        assertEquals(ChineseLayout.NINE_KEY, ChineseLayoutSettings.layout)
        // Back on the keys, digits now compose pinyin letters, so the running service took the new
        // layout without a restart.
        ime.onKeyboardSettingsBack()
        ime.onKey(KeyDef.Digit("6"))
        ime.onKey(KeyDef.Digit("4"))
        assertTrue(text(), text().isNotEmpty() && text().all { it in 'a'..'z' || it == '\'' })
    }

    @Test
    fun aTapOnTheViewsSpaceKeyReachesOnKey() {
        start()
        key(KeyDef.LanguageToggle)
        type("a")
        // The centre of the space row goes through the view's own hit testing and reaches onKey as
        // a space.
        tap(keyboardView().width / 2f / keyboardView().resources.displayMetrics.density, spaceRowY)
        assertEquals("a ", text())
    }
}
