/*
 * An Android input method service that ties a soft keyboard view, an assistant panel and a pinyin
 * composition engine together. Keyboard events arrive through the KeyboardView.Listener callbacks
 * and are dispatched into composer updates and text writes. Each change ends in render(), which
 * rebuilds a KeyboardRenderState from the service's mutable fields. Composed pinyin is written
 * into the text as it is typed and later removed and replaced when a candidate commits, so delete
 * counts must match what was written. All keyboard writes go through commitKeyboardText and
 * deleteKeyboardTextBeforeCursor, which target the polish draft instead of the editor while POLISH
 * mode shows the keyboard. Candidate commits start pipeline learning that a delayed runnable
 * confirms, and AI next-word predictions are spliced into the candidate row.
 */
package com.brarevan.swords.ime

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.inputmethodservice.InputMethodService
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.ExtractedTextRequest
import android.widget.FrameLayout
import androidx.core.graphics.ColorUtils
import androidx.core.view.WindowCompat
import com.brarevan.swords.core.ocr.ConversationImageOCR
import com.brarevan.swords.core.pinyin.AdaptiveLexiconStore
import com.brarevan.swords.core.pinyin.PinyinCandidate
import com.brarevan.swords.core.pinyin.PinyinCandidatePipeline
import com.brarevan.swords.core.pinyin.PinyinCompositionCoherenceIndex
import com.brarevan.swords.core.pinyin.PinyinDecoder
import com.brarevan.swords.core.store.AINextWordPredictionSettings
import com.brarevan.swords.core.store.ChineseLayoutSettings
import com.brarevan.swords.core.store.KeyboardHapticSettings
import com.brarevan.swords.core.store.KeyboardSoundCategory
import com.brarevan.swords.core.store.KeyboardSoundSettings
import com.brarevan.swords.core.store.KeyboardThemeSettings
import com.brarevan.swords.core.store.PasteboardSuggestionSettings
import com.brarevan.swords.ime.ai.AIAssistant
import com.brarevan.swords.ime.ai.AssistantPanel
import com.brarevan.swords.ime.composer.CommitResult
import com.brarevan.swords.ime.composer.Composer
import com.brarevan.swords.ime.feedback.KeyboardFeedback
import com.brarevan.swords.ime.keyboard.ChineseLayout
import com.brarevan.swords.ime.keyboard.InputLanguage
import com.brarevan.swords.ime.keyboard.KeyDef
import com.brarevan.swords.ime.keyboard.KeyboardMetrics
import com.brarevan.swords.ime.keyboard.LayoutCatalog
import com.brarevan.swords.ime.keyboard.LayoutMode
import com.brarevan.swords.ime.keyboard.ShiftState
import com.brarevan.swords.ime.mode.AssistantMode
import com.brarevan.swords.ime.view.ImeRootView
import com.brarevan.swords.ime.view.KeyboardRenderState
import com.brarevan.swords.ime.view.KeyboardView
import java.io.File
import java.util.Locale

/**
 * Serves as its own keyboard listener. The lateinit views and helpers are created in onCreate, so
 * no callback may touch them before it has run.
 */
class SweetWordsIME : InputMethodService(), KeyboardView.Listener {
    /**
     * Read fresh from the display metrics on every access, so the drag step sizes follow the
     * current density.
     */
    private val density: Float
        get() = resources.displayMetrics.density

    /**
     * Assigned in onCreate; reading any of these earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var rootView: ImeRootView
    private lateinit var keyboardView: KeyboardView
    private lateinit var assistantPanel: AssistantPanel
    private lateinit var assistant: AIAssistant
    private lateinit var feedback: KeyboardFeedback

    /**
     * These stay null when the system dictionary can't be prepared, so every pinyin path
     * null-checks them and either skips composition or does nothing.
     */
    private var composer: Composer? = null
    private var decoder: PinyinDecoder? = null
    private var store: AdaptiveLexiconStore? = null
    /**
     * May be null on its own even when the decoder exists; the pipeline is then built without an
     * index.
     */
    private var coherenceIndex: PinyinCompositionCoherenceIndex? = null
    private var pipeline: PinyinCandidatePipeline? = null
    /**
     * Main-looper handler for the delayed learning confirmation; beginLearning removes any queued
     * runnable before posting, so at most one is waiting.
     */
    private val learningHandler = Handler(Looper.getMainLooper())
    private val learningRunnable = Runnable {
        pipeline?.confirmPendingLearning()
    }

    private var language = InputLanguage.CHINESE
    private var layoutMode = LayoutMode.LETTERS
    private var shiftState = ShiftState.LOWER
    private var chineseLayout = ChineseLayout.QWERTY
    private var emojiPanelVisible = false
    private var keyLabelsHidden = false
    private var keyboardSettingsVisible = false
    /**
     * Restored from the last saved mode; switchMode saves each new choice.
     */
    private var selectedMode: AssistantMode = AssistantMode.lastSelected
    /**
     * Holds only the IME_MASK_ACTION bits of the editor's imeOptions, set per input session.
     */
    private var editorAction = EditorInfo.IME_ACTION_NONE
    private var noEnterAction = false
    /**
     * Index of the first candidate shown in the row; paged by PAGE_SIZE and pulled back into range
     * by render.
     */
    private var candidateOffset = 0
    private var primaryCandidateIndex = 0
    /**
     * Uptime of the last plain space tap. Reset to 0 after a double tap so a third quick tap
     * inserts a space instead of another period.
     */
    private var lastSpaceTapTime = 0L
    private var emojiCategoryIndex = 0
    // Live clipboard chip surfaced above the keyboard. Detected (and the
    // Pasteboard Suggestion setting read) once per input session.
    private var pasteboardText: String? = null
    /**
     * Latest predictions from the assistant. renderedCandidates splices them into the row; they
     * are cleared when a prediction is picked, on clear, and when crossing into or out of POLISH.
     */
    private var aiPredictions: List<String> = emptyList()

    // Continuous space-drag cursor movement remembers sub-step displacement
    // across drag ticks so slow drags still move the cursor.
    private var cursorAccumX = 0f
    private var cursorAccumY = 0f

    override fun onCreate() {
        super.onCreate()
        chineseLayout = ChineseLayoutSettings.layout
        // The decoder and everything built from it exist only when the dictionary path is
        // available, so a failed copy leaves the composer, pipeline, store and index all null.
        val systemDict = ensureSystemDict()
        val userDictFile = File(filesDir, "userdict.dat")
        decoder = systemDict?.let { PinyinDecoder.create(it, userDictFile.absolutePath) }
        decoder?.let {
            coherenceIndex = loadCoherenceIndex()
            val dbPath = File(filesDir, "adaptive_lexicon.db").absolutePath
            store = AdaptiveLexiconStore.open(dbPath)
            pipeline = PinyinCandidatePipeline(it, store, coherenceIndex)
            // pipeline was assigned on the line above, so the non-null assertion holds here.
            composer = Composer(it, pipeline!!)
        }
        assistant = AIAssistant()
        feedback = KeyboardFeedback(this)

        rootView = ImeRootView(this)
        keyboardView = KeyboardView(this)
        keyboardView.setListener(this)
        // applyTheme calls into keyboardView and rootView, so both must be created before this
        // call.
        applyTheme()
        assistantPanel = AssistantPanel(this)
        assistantPanel.attach(assistant)
        assistantPanel.setListener(object : AssistantPanel.Listener {
            override fun onModeSelect(mode: AssistantMode) {
                switchMode(mode)
            }

            override fun onHeightChanged(heightDp: Int) {
                rootView.assistantHeightDp = heightDp
            }

            // routesToPolishDraft reads this same keyboard visibility, so in POLISH mode keyboard
            // writes reach the draft only while it is shown here.
            override fun onPolishKeyboardVisibility(visible: Boolean) {
                keyboardView.setShowInputAccessory(true)
                keyboardView.setVisibility(if (visible) View.VISIBLE else View.GONE)
            }

            override fun clipboardText(): String? = readClipboardText()

            // Panel commits go straight to the editor and skip the polish-draft routing used by
            // keyboard keys.
            override fun onCommit(text: String) {
                currentInputConnection?.commitText(text, 1)
            }

            // Deletes exactly one code point before the cursor and nothing after it.
            override fun onDelete() {
                currentInputConnection?.deleteSurroundingTextInCodePoints(1, 0)
            }

            override fun onClear() {
                // Remove the entire document, capped at 10k chars each side.
                val ic = currentInputConnection
                val before = ic?.getTextBeforeCursor(10000, 0)?.length ?: 0
                val after = ic?.getTextAfterCursor(10000, 0)?.length ?: 0
                ic?.deleteSurroundingText(before, after)
            }

            // Always commits a newline; unlike commitNewline it never performs the editor action.
            override fun onEnter() {
                currentInputConnection?.commitText("\n", 1)
            }

            override fun onClose() {
                switchMode(AssistantMode.KEYBOARD)
            }

            override fun pickConversationImage() {
                startImagePicker()
            }
        })

        // The panel fills the root while the keyboard takes only its content height;
        // updatePanelVisibility decides which of the two is visible.
        rootView.addView(assistantPanel, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))
        rootView.addView(keyboardView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ))
        setInputView(rootView)
        // Visibility and heights are set before the first render so the restored mode shows the
        // right view.
        updatePanelVisibility()
        render()
    }

    override fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        // Adopt the layout saved in Settings.
        chineseLayout = ChineseLayoutSettings.layout
        info?.let {
            // Only the action bits of imeOptions are kept. The no-enter flag is stored separately
            // and overrides the action in commitNewline and returnLabel.
            editorAction = it.imeOptions and EditorInfo.IME_MASK_ACTION
            noEnterAction = it.imeOptions and EditorInfo.IME_FLAG_NO_ENTER_ACTION != 0
        }
        // Any composition left from the previous field is dropped without writing, since its
        // preedit belongs to that editor.
        composer?.resetAll()
        // A learning reset requested in Settings is handled once, when the store has cleared it.
        AINextWordPredictionSettings.getPendingCandidateLearningResetRequest()?.let { request ->
            if (store?.removeAll() == true) AINextWordPredictionSettings.markCandidateLearningResetHandled(request)
        }
        // Context ranking is cleared, then primed with up to 512 characters before the cursor and
        // an empty extra list.
        pipeline?.resetContextRanking()
        pipeline?.prepareContextRanking(textBeforeCursor(), emptyList())
        // Shift, paging and the settings overlay reset per session; language, layout mode and the
        // emoji panel carry over.
        shiftState = ShiftState.LOWER
        candidateOffset = 0
        keyLabelsHidden = false
        keyboardSettingsVisible = false
        // New or restarted input session: refresh the clipboard chip. Only read
        // the clipboard when the user opted in.
        pasteboardText = if (PasteboardSuggestionSettings.isEnabled)
            readClipboardText()?.takeIf { it.isNotBlank() } else null
        // Re-apply the persisted theme each session so a change made while
        // this view was hidden takes effect.
        applyTheme()
        render()
    }

    override fun onFinishInputView(finishingInput: Boolean) {
        super.onFinishInputView(finishingInput)
        // The queued confirmation is removed before pending learning is discarded, so it can't
        // confirm afterwards; learning still pending when the view closes is never kept.
        learningHandler.removeCallbacks(learningRunnable)
        pipeline?.discardPendingLearning()
        // The user dictionary is flushed on every close of the input view, not only at destroy.
        decoder?.flushUserDictionary()
        composer?.resetAll()
        // Clearing the chip here stops stale clipboard text from showing when the next session
        // reads the setting again.
        pasteboardText = null
        keyboardSettingsVisible = false
    }

    override fun onDestroy() {
        // The OCR callback lives on a shared object and refers to this service's panel, so it is
        // cleared first.
        ConversationImageOCR.onResult = null
        learningHandler.removeCallbacks(learningRunnable)
        // Flushed before closing, since the decoder isn't used after close; the references are
        // nulled so later null-checks see it as gone.
        decoder?.flushUserDictionary()
        decoder?.close()
        decoder = null
        store?.close()
        store = null
        pipeline = null
        composer = null
        assistant.close()
        feedback.release()
        super.onDestroy()
    }

    private fun ensureSystemDict(): String? {
        val sysDict = File(filesDir, "dict_pinyin.dat")
        // A zero-length file counts as missing and is copied again from assets. The copy is
        // written beside it and renamed into place only when whole, so a copy cut short is never
        // taken for the dictionary. Any copy failure returns null instead of throwing.
        if (sysDict.exists() && sysDict.length() > 0) return sysDict.absolutePath
        return runCatching {
            val partial = File(filesDir, "dict_pinyin.dat.partial")
            assets.open("pinyin/dict_pinyin.dat").use { input ->
                partial.outputStream().use { output -> input.copyTo(output) }
            }
            // If the rename fails, null comes back and no decoder is created.
            sysDict.absolutePath.takeIf { partial.renameTo(sysDict) }
        }.getOrNull()
    }

    private fun loadCoherenceIndex(): PinyinCompositionCoherenceIndex? {
        val file = File(filesDir, "pinyin_composition_coherence.bin")
        return runCatching {
            // Same rule as the system dictionary: copy from assets, renamed into place when whole,
            // when the file is absent or empty. A read or parse failure gives a null index, and
            // the pipeline is built without one.
            if (!file.exists() || file.length() <= 0L) {
                val partial = File(filesDir, "pinyin_composition_coherence.bin.partial")
                assets.open("pinyin/pinyin_composition_coherence.bin").use { input ->
                    partial.outputStream().use { output -> input.copyTo(output) }
                }
                // The rename result is not checked; when the file was absent and the rename fails,
                // readBytes throws and runCatching turns that into a null index.
                partial.renameTo(file)
            }
            PinyinCompositionCoherenceIndex.load(file.readBytes())
        }.getOrNull()
    }

    /**
     * Recomputes the merged candidate list from the composer and AI predictions, repairs the page
     * offset, then pushes one full state snapshot to the view.
     */
    private fun render() {
        val candidates = renderedCandidates().texts
        val maxOffset = (candidates.size - 1).coerceAtLeast(0)
        // An offset out of range resets to the start rather than to the last page: with 3
        // candidates and offset 8, the range is 0..2, so the offset becomes 0, and with no
        // candidates it also becomes 0.
        if (candidateOffset !in 0..maxOffset) {
            candidateOffset = candidates.indices.firstOrNull() ?: 0
        }
        val state = KeyboardRenderState(
            language = language,
            layoutMode = layoutMode,
            shiftState = shiftState,
            chineseLayout = chineseLayout,
            emojiPanelVisible = emojiPanelVisible,
            returnLabel = returnLabel(),
            returnEnabled = true,
            // Composing ("确定") and the editor's own actions stand out; a plain line break doesn't.
            returnProminent = returnLabel() != "换行",
            candidates = candidates,
            candidateOffset = candidateOffset,
            primaryCandidateIndex = primaryCandidateIndex,
            t9PinyinSyllables = composer?.t9PinyinSyllables.orEmpty(),
            selectedT9PinyinSyllableIndex = composer?.selectedT9PinyinSyllableIndex,
            emojiCategoryIndex = emojiCategoryIndex,
            keyLabelsHidden = keyLabelsHidden,
            keyboardSettingsVisible = keyboardSettingsVisible,
            mode = selectedMode,
            pasteboardText = pasteboardText,
        )
        keyboardView.render(state)
    }

    /**
     * Active composition wins over the no-enter flag, which wins over the editor action. A search
     * field while composing shows the composing label, and an unknown action shows the line-break
     * label.
     */
    private fun returnLabel(): String {
        if (composer?.isComposing == true) return "确定"
        if (noEnterAction) return "换行"
        return when (editorAction) {
            EditorInfo.IME_ACTION_SEARCH -> "搜索"
            EditorInfo.IME_ACTION_SEND -> "发送"
            EditorInfo.IME_ACTION_GO -> "前往"
            EditorInfo.IME_ACTION_NEXT -> "下一步"
            EditorInfo.IME_ACTION_DONE -> "完成"
            else -> "换行"
        }
    }

    /**
     * Pushes the selected theme to the keyboard and colors the root and the navigation bar from
     * the last background palette color, resolved for dark mode.
     */
    private fun applyTheme() {
        val theme = KeyboardThemeSettings.selected
        val darkMode = KeyboardThemeSettings.isDarkMode(this)
        keyboardView.setTheme(theme)
        keyboardView.setDarkMode(darkMode)

        // Alpha is forced to 255 so the navigation bar gets an opaque color.
        val navColor = ColorUtils.setAlphaComponent(
            theme.palette.background.colors.last().resolve(darkMode), 255
        )
        rootView.setBackgroundColor(navColor)
        // The service's dialog window may be absent, in which case only the view background
        // changes.
        window?.window?.let { win ->
            win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            win.navigationBarColor = navColor
            // A luminance above 0.5 selects the light appearance, which draws dark navigation
            // icons over the light color.
            WindowCompat.getInsetsController(win, win.decorView)
                .isAppearanceLightNavigationBars = ColorUtils.calculateLuminance(navColor) > 0.5
            // Turns off the system contrast scrim, which would otherwise tint over the chosen
            // color.
            win.isNavigationBarContrastEnforced = false
        }
    }

    // Single gateway for input feedback: plays the per-category sound and,
    // if Haptic Feedback is enabled, vibrates at the configured strength.
    // Callers pick the semantic category, so sound and haptic share the exact
    // firing points.
    private fun keyFeedback(category: KeyboardSoundCategory) {
        feedback.play(KeyboardSoundSettings.sound(category))
        if (KeyboardHapticSettings.isEnabled) {
            feedback.vibrate(KeyboardHapticSettings.strength.amplitude)
        }
    }

    // Confirmation feedback (candidate commit, pasteboard apply) — its
    // own category, independent of punctuation/delete actions.
    private fun playConfirmation() {
        // Sound only: unlike keyFeedback it never vibrates.
        feedback.play(KeyboardSoundSettings.sound(KeyboardSoundCategory.CONFIRMATION))
    }

    /**
     * Characters, digits and space count as INPUT; delete, shift, return and all toggles count as
     * FUNCTION.
     */
    private fun categoryFor(key: KeyDef): KeyboardSoundCategory = when (key) {
        is KeyDef.Character, is KeyDef.Digit, KeyDef.Space -> KeyboardSoundCategory.INPUT
        else -> KeyboardSoundCategory.FUNCTION
    }

    override fun onKey(key: KeyDef) {
        // Feedback fires before the key is handled, so it plays even when handling returns early.
        keyFeedback(categoryFor(key))
        handleKey(key)
    }

    /**
     * Repeat deletes go straight to backspace without playing feedback.
     */
    override fun onDeleteRepeat() {
        backspace()
    }

    override fun onSpaceLongPress() {
        keyLabelsHidden = true
        // Accumulators reset so leftover displacement from an earlier drag can't move the cursor
        // at the start of this one.
        cursorAccumX = 0f
        cursorAccumY = 0f
        render()
    }

    /**
     * Adds the drag delta to the accumulators and spends whole steps as cursor moves, keeping the
     * remainder. At density 2, stepX is 20 px: a dx of 45 moves right twice and leaves 5 px. A
     * vertical step of 64 px moves COARSE_LINE_CHARS characters rather than a real line. Each step
     * calls moveCursorBy, which re-reads the text each time.
     */
    override fun onSpaceDrag(dx: Float, dy: Float) {
        cursorAccumX += dx
        cursorAccumY += dy
        val stepX = 10f * density
        val stepY = 32f * density
        while (cursorAccumX <= -stepX) {
            moveCursorBy(-1)
            cursorAccumX += stepX
        }
        while (cursorAccumX >= stepX) {
            moveCursorBy(1)
            cursorAccumX -= stepX
        }
        while (cursorAccumY <= -stepY) {
            moveCursorBy(-COARSE_LINE_CHARS)
            cursorAccumY += stepY
        }
        while (cursorAccumY >= stepY) {
            moveCursorBy(COARSE_LINE_CHARS)
            cursorAccumY -= stepY
        }
    }

    override fun onSpaceLongPressEnd() {
        keyLabelsHidden = false
        render()
    }

    override fun onShiftLongPress() {
        // Caps lock lasts until cycleShift, which sends any state other than LOWER back to LOWER.
        shiftState = ShiftState.CAPS_LOCKED
        render()
    }

    override fun onCandidateTap(absoluteIndex: Int) {
        selectCandidate(absoluteIndex)
    }

    override fun onT9SyllableTap(index: Int) {
        keyFeedback(KeyboardSoundCategory.FUNCTION)
        // Goes through replaceT9Preedit so the written preedit is swapped for the new syllable's
        // text.
        replaceT9Preedit { it.selectT9PinyinSyllable(index) }
    }

    override fun onNineKeyPunctuation(index: Int) {
        val items = LayoutCatalog.nineKeyPunctuation(layoutMode)
        if (index !in items.indices) return
        keyFeedback(KeyboardSoundCategory.INPUT)
        // The last punctuation slot switches to the symbols layout instead of writing text. For
        // five items, index 4 switches and indices 0 to 3 commit their text. Either way the
        // pending composition is committed first without learning.
        if (index == items.lastIndex) {
            commitCurrentComposition(learnFromSelection = false)
            layoutMode = LayoutMode.SYMBOLS
            shiftState = ShiftState.LOWER
        } else {
            commitCurrentComposition(learnFromSelection = false)
            commitKeyboardText(items[index])
            scheduleAiPrediction()
        }
        candidateOffset = 0
        render()
    }

    override fun onPasteboardTap() {
        val text = pasteboardText ?: return
        commitKeyboardText(text)
        playConfirmation()
        // The chip is single-use and stays gone until the next input session reads the clipboard
        // again.
        pasteboardText = null
        render()
    }

    /**
     * Moves the offset by PAGE_SIZE, clamped to the list. With 20 candidates and offset 16,
     * forward gives 19, not 24; backward from 19 gives 11, so pages don't stay aligned to
     * multiples of 8. A move that changes nothing skips the render.
     */
    override fun onCandidatePage(delta: Int) {
        val candidateCount = renderedCandidates().texts.size
        if (candidateCount == 0) return
        val nextOffset = if (delta > 0) {
            (candidateOffset + PAGE_SIZE).coerceAtMost(candidateCount - 1)
        } else {
            (candidateOffset - PAGE_SIZE).coerceAtLeast(0)
        }
        if (nextOffset == candidateOffset) return
        candidateOffset = nextOffset
        render()
    }

    override fun onEmojiTap(emoji: String) {
        keyFeedback(KeyboardSoundCategory.INPUT)
        // Emoji go out without a render or an AI prediction request.
        commitKeyboardText(emoji)
    }

    override fun onEmojiCategoryTap(index: Int) {
        if (index != emojiCategoryIndex) {
            emojiCategoryIndex = index
            render()
        }
    }

    override fun onEmojiBackspace() {
        keyFeedback(KeyboardSoundCategory.FUNCTION)
        deleteKeyboardTextBeforeCursor(1)
    }

    override fun onEmojiClose() {
        emojiPanelVisible = false
        render()
    }

    override fun onModeSelect(mode: AssistantMode) {
        // Tapping KEYBOARD while already in KEYBOARD only toggles the settings overlay; any other
        // tap hides the overlay and switches mode.
        if (mode == AssistantMode.KEYBOARD && selectedMode == AssistantMode.KEYBOARD) {
            keyboardSettingsVisible = !keyboardSettingsVisible
            render()
        } else {
            keyboardSettingsVisible = false
            switchMode(mode)
        }
    }

    override fun onKeyboardSettingsBack() {
        if (!keyboardSettingsVisible) return
        keyboardSettingsVisible = false
        render()
    }

    override fun onChineseLayoutSelect(layout: ChineseLayout) {
        if (layout == chineseLayout) return
        // The composition is committed without learning before switching, so no preedit from the
        // old layout is left in the text.
        commitCurrentComposition(learnFromSelection = false)
        chineseLayout = layout
        layoutMode = LayoutMode.LETTERS
        shiftState = ShiftState.LOWER
        emojiPanelVisible = false
        // Saved so onStartInputView reads the same layout back in the next session.
        ChineseLayoutSettings.layout = layout
        candidateOffset = 0
        render()
    }

    override fun onOpenGreeting() {
        // Switch to the reply panel, then show the greeting there.
        switchMode(AssistantMode.REPLY)
        assistantPanel.showGreeting()
    }

    override fun onCollapseKeyboard() {
        // Hides the entire soft-keyboard window.
        requestHideSelf(0)
    }

    private fun switchMode(mode: AssistantMode) {
        keyboardSettingsVisible = false
        val previousMode = selectedMode
        // True only when exactly one of the two modes is POLISH. Writes go to the draft in POLISH
        // and to the editor otherwise, so a preedit begun in one target can't be replaced in the
        // other.
        val switchedToOrFromPolish = (previousMode == AssistantMode.POLISH) != (mode == AssistantMode.POLISH)
        if (switchedToOrFromPolish) {
            // Entering or leaving POLISH drops the shared composition and
            // any pending predictions.
            composer?.resetAll()
            aiPredictions = emptyList()
            candidateOffset = 0
        }
        selectedMode = mode
        mode.saveAsLastSelected()
        updatePanelVisibility()
        render()
    }

    /**
     * Shows either the panel or the keyboard, never both, and sizes the assistant area per mode:
     * POLISH uses a fixed height, REPLY and ANALYSIS match the current keyboard height, and
     * KEYBOARD uses its own fixed value.
     */
    private fun updatePanelVisibility() {
        val showPanel = selectedMode != AssistantMode.KEYBOARD
        val keyboardHeight = currentKeyboardHeightDp()
        assistantPanel.setKeyboardHeightDp(keyboardHeight)
        rootView.tallMode = showPanel
        rootView.assistantHeightDp = when (selectedMode) {
            AssistantMode.POLISH -> 420
            AssistantMode.REPLY, AssistantMode.ANALYSIS -> keyboardHeight
            AssistantMode.KEYBOARD -> 277
        }
        keyboardView.setShowInputAccessory(true)
        keyboardView.setVisibility(if (showPanel) View.GONE else View.VISIBLE)
        assistantPanel.setVisibility(if (showPanel) View.VISIBLE else View.GONE)
        if (showPanel) assistantPanel.show(selectedMode)
        rootView.requestLayout()
        // Asks the service to re-evaluate whether the input view should be shown after the
        // visibility change.
        updateInputViewShown()
    }

    private fun currentKeyboardHeightDp(): Int {
        // The T9 syllable row adds height only in keyboard mode with Chinese nine-key letters, a
        // non-empty syllable list and the emoji panel closed.
        val hasT9SyllableLabels = selectedMode == AssistantMode.KEYBOARD &&
            language == InputLanguage.CHINESE &&
            chineseLayout == ChineseLayout.NINE_KEY &&
            layoutMode == LayoutMode.LETTERS &&
            !composer?.t9PinyinSyllables.isNullOrEmpty() &&
            !emojiPanelVisible
        return KeyboardMetrics.totalHeightDp(
            emojiPanelVisible = emojiPanelVisible,
            t9PinyinRowVisible = hasT9SyllableLabels
        ).toInt()
    }

    /**
     * Returns null when the service is missing or the clip is absent or empty; only the first item
     * is read, and coerceToText turns non-text items into text.
     */
    private fun readClipboardText(): String? {
        val cm = getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return null
        val clip = cm.primaryClip ?: return null
        if (clip.itemCount == 0) return null
        return clip.getItemAt(0)?.coerceToText(this)?.toString()
    }

    private fun startImagePicker() {
        // The OCR result comes back through the singleton callback
        // instead of an Intent.
        ConversationImageOCR.onResult = { text, error ->
            when {
                text != null -> assistantPanel.onImageRecognized(text)
                error != null -> assistantPanel.onImageRecognitionFailed(error)
            }
        }
        val intent = Intent(this, ImagePickerActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    private fun handleKey(key: KeyDef) {
        // Exhaustive over the key types, so a new key kind will not compile until it is handled
        // here.
        when (key) {
            is KeyDef.Character -> handleCharacter(key.value)
            is KeyDef.Digit -> handleNineKeyDigit(key.value)
            KeyDef.Delete -> backspace()
            KeyDef.Shift -> cycleShift()
            KeyDef.Space -> handleSpace()
            KeyDef.Return -> handleReturn()
            KeyDef.LanguageToggle -> toggleLanguage()
            KeyDef.ModeToggle -> toggleMode()
            KeyDef.SymbolToggle -> toggleSymbols()
            KeyDef.EmojiToggle -> toggleEmoji()
            KeyDef.Clear -> clearT9Input()
            KeyDef.PinyinCycle -> replaceT9Preedit { it.selectNextT9PinyinSyllable() }
        }
    }

    private fun handleCharacter(value: String) {
        // An empty key value does nothing.
        val first = value.firstOrNull() ?: return
        // Chinese QWERTY letters are written to the text at once as a visible preedit while the
        // composer gets the lowercase letter. With UPPER_ONCE, tapping n writes N, feeds n, and
        // drops shift back to LOWER.
        if (
            language == InputLanguage.CHINESE &&
            chineseLayout == ChineseLayout.QWERTY &&
            layoutMode == LayoutMode.LETTERS
        ) {
            val lower = first.lowercaseChar()
            val out = if (shiftState.usesUppercase) lower.uppercaseChar().toString() else lower.toString()
            commitKeyboardText(out)
            composer?.appendPinyin(lower)
            if (shiftState == ShiftState.UPPER_ONCE) shiftState = ShiftState.LOWER
            candidateOffset = 0
            render()
            // Returns before scheduling a prediction, since candidates here come from the
            // composer.
            return
        } else {
            // The whole value is uppercased with Locale.ROOT, so the result does not depend on the
            // device locale.
            val out = if (shiftState.usesUppercase) value.uppercase(Locale.ROOT) else value
            commitKeyboardText(out)
            if (shiftState == ShiftState.UPPER_ONCE) shiftState = ShiftState.LOWER
        }
        candidateOffset = 0
        scheduleAiPrediction()
        render()
    }

    /**
     * The written T9 preedit is replaced in full: previousLength characters are deleted and the
     * composer's new preedit is written. A value that isn't a single character, or a digit the
     * composer rejects, changes nothing.
     */
    private fun handleNineKeyDigit(value: String) {
        val composer = this.composer ?: return
        val previousLength = composer.t9DisplayedPreedit.length
        if (value.singleOrNull()?.let { composer.appendT9Digit(it) } == true) {
            if (previousLength > 0) deleteKeyboardTextBeforeCursor(previousLength)
            commitKeyboardText(composer.t9DisplayedPreedit)
            candidateOffset = 0
            render()
        }
    }

    private fun cycleShift() {
        // LOWER goes to UPPER_ONCE; UPPER_ONCE and CAPS_LOCKED both go to LOWER.
        shiftState = if (shiftState == ShiftState.LOWER) ShiftState.UPPER_ONCE else ShiftState.LOWER
        render()
    }

    private fun handleSpace() {
        val composer = this.composer
        // While composing, space commits the top candidate with learning instead of inserting a
        // space.
        if (composer != null && composer.isComposing) {
            if (composer.t9Active) {
                commitTopT9WithLearning()
            } else {
                commitTopPinyinWithLearning()
            }
            candidateOffset = 0
            render()
            return
        }

        val now = SystemClock.uptimeMillis()
        // A double tap needs a second tap within DOUBLE_TAP_WINDOW_MS and a space right before the
        // cursor. Taps at 1000 ms and 1200 ms turn the first space into a period; lastSpaceTapTime
        // starts at 0, so a first tap never counts.
        val isDoubleTap = now - lastSpaceTapTime <= DOUBLE_TAP_WINDOW_MS &&
            keyboardTextBeforeCursor(1) == " "
        if (isDoubleTap) {
            deleteKeyboardTextBeforeCursor(1)
            commitKeyboardText(periodChar())
            lastSpaceTapTime = 0L
        } else {
            commitKeyboardText(" ")
            lastSpaceTapTime = now
        }
        scheduleAiPrediction()
    }

    // Ideographic full stop for CJK, ASCII period for Latin.
    private fun periodChar(): String =
        if (language == InputLanguage.CHINESE) "。" else "."

    private fun handleReturn() {
        val composer = this.composer
        // T9 composing commits the top candidate and then a newline or editor action. QWERTY
        // composing commits the typed letters as they are, and no newline follows.
        if (composer != null && composer.isComposing) {
            if (composer.t9Active) {
                commitTopT9WithLearning()
                commitNewline()
            } else {
                applyCommit(composer.commitRawPinyin())
            }
        } else {
            commitNewline()
        }
        candidateOffset = 0
        scheduleAiPrediction()
        render()
    }

    private fun commitNewline() {
        // The polish draft always gets a plain newline, whatever the editor's action.
        if (routesToPolishDraft()) {
            assistantPanel.insertIntoPolishDraft("\n")
            return
        }

        val ic = currentInputConnection ?: return
        // Perform the editor action unless the field asks for no enter action.
        val triggers = setOf(
            EditorInfo.IME_ACTION_SEARCH,
            EditorInfo.IME_ACTION_SEND,
            EditorInfo.IME_ACTION_GO,
            EditorInfo.IME_ACTION_NEXT,
            EditorInfo.IME_ACTION_DONE
        )
        // A SEND field performs SEND; the same field with IME_FLAG_NO_ENTER_ACTION, or any action
        // outside the set, gets a newline.
        if (noEnterAction || editorAction !in triggers) {
            ic.commitText("\n", 1)
        } else {
            ic.performEditorAction(editorAction)
        }
    }

    private fun backspace() {
        val composer = this.composer
        if (composer != null && composer.isComposing) {
            // T9 deletes the old preedit and rewrites the shorter one. Pinyin deletes one written
            // letter and one buffer letter, keeping text and buffer the same length.
            if (composer.t9Active) {
                val previousPreedit = composer.t9DisplayedPreedit
                if (composer.backspaceT9()) {
                    deleteKeyboardTextBeforeCursor(previousPreedit.length)
                    if (composer.t9DisplayedPreedit.isNotEmpty()) {
                        commitKeyboardText(composer.t9DisplayedPreedit)
                    }
                }
            } else {
                deleteKeyboardTextBeforeCursor(1)
                composer.backspacePinyin()
            }
            candidateOffset = 0
            render()
            return
        }
        // Captured before deleting so the pipeline sees the text as it was before the deletion.
        val modelPrefixBefore = keyboardTextBeforeCursor()
        if (routesToPolishDraft()) {
            // Draft deletes return before registerDeletion, so they never reach the pipeline.
            deleteKeyboardTextBeforeCursor(1)
            scheduleAiPrediction()
            return
        }
        val ic = currentInputConnection ?: return
        if (modelPrefixBefore.isNotEmpty()) {
            ic.deleteSurroundingTextInCodePoints(1, 0)
        } else {
            // With nothing before the cursor, a raw DEL key event is sent and the editor decides
            // what deleting at the start means.
            sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL)
        }
        pipeline?.registerDeletion(modelPrefixBefore)
        scheduleAiPrediction()
    }

    /**
     * index is absolute in the merged row. AI entries commit directly; local ones map back to the
     * composer list, start learning, and commit through applyCommit.
     */
    private fun selectCandidate(index: Int) {
        val rendered = renderedCandidates()
        if (
            rendered.aiStart >= 0 &&
            index in rendered.aiStart until rendered.aiStart + rendered.aiCount
        ) {
            val prediction = rendered.texts.getOrNull(index) ?: return
            // While composing, the prediction replaces the preedit and drops its pending learning.
            composer?.takeIf { it.isComposing }?.let {
                // QWERTY writes one character per buffer letter, so the buffer length is what must
                // be deleted.
                deleteKeyboardTextBeforeCursor(if (it.t9Active) it.t9DisplayedPreedit.length else it.pinyinBuffer.length)
                it.resetAll()
                pipeline?.discardPendingLearning()
                learningHandler.removeCallbacks(learningRunnable)
            }
            commitKeyboardText(prediction)
            aiPredictions = emptyList()
            playConfirmation()
            render()
            return
        }
        val composer = this.composer ?: return
        // Indices after the AI block shift back by aiCount. With rendered [A, x, y, B, C], aiStart
        // 1 and aiCount 2, tapping 3 selects local 1, B; tapping 0 stays 0. AI indices have
        // already returned above.
        val localIndex = if (rendered.aiStart >= 0 && index > rendered.aiStart) {
            index - rendered.aiCount
        } else {
            index
        }
        if (composer.t9Active) {
            // The candidate, digits, preedit length and prefix are all read before
            // selectT9Candidate, which changes the composer's state.
            val selectedCandidate = composer.candidates.orEmpty().getOrNull(localIndex)
            val pinyinBuffer = composer.t9RawDigits
            val previousPreeditLength = composer.t9DisplayedPreedit.length
            val modelPrefixBefore = keyboardTextBeforeCursor()
            val result = composer.selectT9Candidate(localIndex)
            if (result != CommitResult.NONE) {
                if (result.usedCandidate && selectedCandidate != null) {
                    beginLearning(
                        candidate = selectedCandidate,
                        fullCandidateIndex = localIndex,
                        pinyinBuffer = pinyinBuffer,
                        modelPrefixBefore = modelPrefixBefore,
                        usesT9Decoder = true,
                        compositionTextLength = previousPreeditLength
                    )
                }
                applyCommit(result)
                candidateOffset = 0
                playConfirmation()
                render()
            }
        } else {
            val selectedCandidate = composer.candidates.orEmpty().getOrNull(localIndex)
            val pinyinBuffer = composer.pinyinBuffer
            val modelPrefixBefore = keyboardTextBeforeCursor()
            val result = composer.selectPinyinCandidate(localIndex)
            if (result == CommitResult.NONE) return
            if (result.usedCandidate && selectedCandidate != null) {
                beginLearning(
                    candidate = selectedCandidate,
                    fullCandidateIndex = localIndex,
                    pinyinBuffer = pinyinBuffer,
                    modelPrefixBefore = modelPrefixBefore
                )
            }
            applyCommit(result)
            candidateOffset = 0
            playConfirmation()
            render()
        }
    }

    private fun toggleLanguage() {
        commitCurrentComposition(learnFromSelection = false)
        language = if (language == InputLanguage.CHINESE) InputLanguage.ENGLISH else InputLanguage.CHINESE
        shiftState = ShiftState.LOWER
        layoutMode = LayoutMode.LETTERS
        candidateOffset = 0
        render()
    }

    private fun toggleMode() {
        commitCurrentComposition(learnFromSelection = false)
        // LETTERS goes to NUMBERS; NUMBERS and SYMBOLS both go to LETTERS.
        layoutMode = if (layoutMode == LayoutMode.LETTERS) LayoutMode.NUMBERS else LayoutMode.LETTERS
        shiftState = ShiftState.LOWER
        render()
    }

    private fun toggleSymbols() {
        commitCurrentComposition(learnFromSelection = false)
        // NUMBERS goes to SYMBOLS; LETTERS and SYMBOLS both go to NUMBERS. Shift is left as it is.
        layoutMode = if (layoutMode == LayoutMode.NUMBERS) LayoutMode.SYMBOLS else LayoutMode.NUMBERS
        render()
    }

    private fun toggleEmoji() {
        commitCurrentComposition(learnFromSelection = false)
        emojiPanelVisible = !emojiPanelVisible
        render()
    }

    /**
     * The update returns whether the composer changed; if not, nothing is deleted or written.
     */
    private fun replaceT9Preedit(update: (Composer) -> Boolean) {
        val composer = this.composer ?: return
        val previousPreedit = composer.t9DisplayedPreedit
        if (!update(composer)) return
        if (previousPreedit.isNotEmpty()) deleteKeyboardTextBeforeCursor(previousPreedit.length)
        if (composer.t9DisplayedPreedit.isNotEmpty()) commitKeyboardText(composer.t9DisplayedPreedit)
        candidateOffset = 0
        render()
    }

    private fun commitCurrentComposition(learnFromSelection: Boolean) {
        val composer = this.composer ?: return
        // T9 is checked before the pinyin buffer; with neither active nothing is written.
        when {
            composer.t9Active && learnFromSelection -> commitTopT9WithLearning()
            composer.t9Active -> applyCommit(composer.commitTopT9())
            composer.pinyinBuffer.isNotEmpty() && learnFromSelection -> commitTopPinyinWithLearning()
            composer.pinyinBuffer.isNotEmpty() -> applyCommit(composer.commitTopPinyin())
            else -> Unit
        }
    }

    private fun clearT9Input() {
        // The composer and pending learning are dropped without deleting the preedit, since the
        // field text is removed below.
        composer?.resetAll()
        pipeline?.discardPendingLearning()
        learningHandler.removeCallbacks(learningRunnable)
        if (routesToPolishDraft()) {
            assistantPanel.clearPolishDraft()
        } else {
            val ic = currentInputConnection
            val before = ic?.getTextBeforeCursor(10000, 0)?.length ?: 0
            val after = ic?.getTextAfterCursor(10000, 0)?.length ?: 0
            // Up to 10000 characters are removed on each side of the cursor, and only when there
            // is text.
            if (before > 0 || after > 0) ic?.deleteSurroundingText(before, after)
        }
        candidateOffset = 0
        aiPredictions = emptyList()
        render()
    }

    /**
     * Removes the written preedit, writes the committed text, then rewrites any leftover pinyin as
     * the new preedit. With removeCount 6, text 你好 and remainingPinyin a, six code points go and
     * 你好 then a are written.
     */
    private fun applyCommit(result: CommitResult) {
        if (result == CommitResult.NONE) return
        if (result.removeCount > 0) {
            deleteKeyboardTextBeforeCursor(result.removeCount)
        }
        if (result.text.isNotEmpty()) {
            commitKeyboardText(result.text)
        }
        if (result.remainingPinyin.isNotEmpty()) {
            commitKeyboardText(result.remainingPinyin)
        }
        scheduleAiPrediction()
    }

    private fun commitTopPinyinWithLearning() {
        val composer = this.composer ?: return
        // Buffer, top candidate and prefix are read before commitTopPinyin changes them; the top
        // candidate is passed as index 0.
        val pinyinBuffer = composer.pinyinBuffer
        val selectedCandidate = composer.candidates.orEmpty().firstOrNull()
        val modelPrefixBefore = keyboardTextBeforeCursor()
        val result = composer.commitTopPinyin()
        if (result.usedCandidate && selectedCandidate != null) {
            beginLearning(
                candidate = selectedCandidate,
                fullCandidateIndex = 0,
                pinyinBuffer = pinyinBuffer,
                modelPrefixBefore = modelPrefixBefore
            )
        }
        applyCommit(result)
    }

    private fun commitTopT9WithLearning() {
        val composer = this.composer ?: return
        val pinyinBuffer = composer.t9RawDigits
        // The displayed preedit length is passed separately because the digits and the written
        // preedit can differ in length.
        val previousPreeditLength = composer.t9DisplayedPreedit.length
        val selectedCandidate = composer.candidates.orEmpty().firstOrNull()
        val modelPrefixBefore = keyboardTextBeforeCursor()
        val result = composer.commitTopT9()
        if (result.usedCandidate && selectedCandidate != null) {
            beginLearning(
                candidate = selectedCandidate,
                fullCandidateIndex = 0,
                pinyinBuffer = pinyinBuffer,
                modelPrefixBefore = modelPrefixBefore,
                usesT9Decoder = true,
                compositionTextLength = previousPreeditLength
            )
        }
        applyCommit(result)
    }

    /**
     * compositionTextLength defaults to the buffer length, which fits QWERTY, where each letter is
     * written once.
     */
    private fun beginLearning(
        candidate: PinyinCandidate,
        fullCandidateIndex: Int,
        pinyinBuffer: String,
        modelPrefixBefore: String,
        usesT9Decoder: Boolean = false,
        compositionTextLength: Int = pinyinBuffer.length
    ) {
        val activePipeline = pipeline ?: return
        activePipeline.beginCandidateLearning(
            candidate = candidate,
            selectedIndex = fullCandidateIndex,
            input = pinyinBuffer,
            beforeCursor = modelPrefixBefore,
            usesT9Decoder = usesT9Decoder,
            compositionTextLength = compositionTextLength
        )
        // Each new selection restarts the delay, so confirmation runs LEARNING_DELAY_MS after the
        // latest selection unless it is cancelled first.
        learningHandler.removeCallbacks(learningRunnable)
        learningHandler.postDelayed(learningRunnable, LEARNING_DELAY_MS)
    }

    /**
     * Up to limit characters from the editor, or empty when there is no input connection.
     */
    private fun textBeforeCursor(limit: Int = 512): String =
        currentInputConnection?.getTextBeforeCursor(limit, 0)?.toString().orEmpty()

    /**
     * Draft routing needs both POLISH mode and a visible keyboard.
     */
    private fun routesToPolishDraft(): Boolean =
        selectedMode == AssistantMode.POLISH && keyboardView.visibility == View.VISIBLE

    private fun commitKeyboardText(text: String) {
        if (routesToPolishDraft()) {
            assistantPanel.insertIntoPolishDraft(text)
        } else {
            currentInputConnection?.commitText(text, 1)
        }
    }

    private fun deleteKeyboardTextBeforeCursor(codePointCount: Int) {
        if (routesToPolishDraft()) {
            assistantPanel.deletePolishDraftBeforeCursor(codePointCount)
        } else {
            currentInputConnection?.deleteSurroundingTextInCodePoints(codePointCount, 0)
        }
    }

    /**
     * Reads from the draft under the same rule as the writes, so learning and prediction context
     * follow the active target.
     */
    private fun keyboardTextBeforeCursor(limit: Int = 512): String =
        if (routesToPolishDraft()) assistantPanel.polishDraftTextBeforeCursor(limit) else textBeforeCursor(limit)

    /**
     * Moves a collapsed cursor through the extracted text, clamped to its ends. With length 10,
     * cursor 8 and delta 12, it lands at 10; a negative selectionStart counts as 0. A move that
     * lands on the same spot sends nothing.
     */
    private fun moveCursorBy(delta: Int) {
        if (routesToPolishDraft()) {
            assistantPanel.movePolishDraftCursor(delta)
            return
        }
        val ic = currentInputConnection ?: return
        val request = ExtractedTextRequest().apply {
            token = 0
            flags = 0
        }
        val extracted = ic.getExtractedText(request, 0) ?: return
        val length = extracted.text?.length ?: 0
        val cursor = extracted.selectionStart.coerceAtLeast(0)
        val newCursor = (cursor + delta).coerceIn(0, length)
        if (newCursor != extracted.selectionStart) {
            ic.setSelection(newCursor, newCursor)
        }
    }

    /**
     * aiStart is -1 when no AI predictions are merged; otherwise aiStart and aiCount mark their
     * block in texts.
     */
    private data class RenderedCandidates(
        val texts: List<String>,
        val aiStart: Int,
        val aiCount: Int
    )

    /**
     * With no predictions, the local list as is; with no local candidates, the predictions alone;
     * otherwise the first local candidate, then all predictions, then the rest. Local [A, B, C]
     * and AI [x, y] give [A, x, y, B, C].
     */
    private fun renderedCandidates(): RenderedCandidates {
        val local = composer?.candidates.orEmpty().map { it.text }
        if (aiPredictions.isEmpty()) return RenderedCandidates(local, -1, 0)
        if (local.isEmpty()) return RenderedCandidates(aiPredictions, 0, aiPredictions.size)
        val texts = ArrayList<String>(local.size + aiPredictions.size)
        texts += local.first()
        texts += aiPredictions
        texts += local.drop(1)
        return RenderedCandidates(texts, 1, aiPredictions.size)
    }

    private fun scheduleAiPrediction() {
        // With the setting off, old predictions are cleared and rendered away once.
        if (!AINextWordPredictionSettings.isEnabled) {
            if (aiPredictions.isNotEmpty()) {
                aiPredictions = emptyList()
                render()
            }
            return
        }
        // The last 128 characters are split on whitespace and common punctuation, keeping up to 8
        // pieces: "今天 天气 很好。我们" gives four words. Empty context returns and leaves any old
        // predictions shown.
        val context = keyboardTextBeforeCursor(128)
            .trim()
            .split(Regex("[\\s。，！？,.!?;；:：]+"))
            .filter { it.isNotBlank() }
            .takeLast(8)
        if (context.isEmpty()) return
        // The callback replaces the predictions and re-renders.
        assistant.requestPrediction(context) { predictions ->
            aiPredictions = predictions
            render()
        }
    }

    companion object {
        /**
         * Candidates moved per page swipe.
         */
        private const val PAGE_SIZE = 8
        /**
         * Characters moved for each vertical drag step.
         */
        private const val COARSE_LINE_CHARS = 12
        /**
         * Longest gap between space taps that still counts as a double tap.
         */
        private const val DOUBLE_TAP_WINDOW_MS = 300L
        /**
         * Delay before pending candidate learning is confirmed.
         */
        private const val LEARNING_DELAY_MS = 2_000L
    }

}
