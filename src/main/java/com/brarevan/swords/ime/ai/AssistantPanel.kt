/*
 * Builds the AI panel in code and rebuilds it whenever its state changes. Each handler updates
 * fields such as mode, replyPage, sourceText or options, then calls render, which empties the mode
 * bar and content and lays them out again from those fields. A chip tap that needs the model goes
 * through request, which clears old results and shows a progress line before running a block on
 * the attached AIAssistant. The success callbacks store results and call done or polishDone, and
 * failures go to fail. In POLISH the panel also owns a text draft and cursor that the host edits
 * through the public draft methods, and commit decides when the listener's onEnter runs.
 */
package com.brarevan.swords.ime.ai

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.brarevan.swords.core.ai.MessageAnalysis
import com.brarevan.swords.core.ai.QuickPolishPersona
import com.brarevan.swords.core.ai.QuickPolishSuggestion
import com.brarevan.swords.core.ai.ReplyAnalysis
import com.brarevan.swords.core.model.PolishScene
import com.brarevan.swords.core.store.CustomMessageStore
import com.brarevan.swords.core.store.KeyboardThemeSettings
import com.brarevan.swords.core.store.PersonaSelectionStore
import com.brarevan.swords.core.store.PolishSceneSelectionStore
import com.brarevan.swords.core.store.SharedDefaults
import com.brarevan.swords.core.theme.KeyboardThemePalette
import com.brarevan.swords.ime.mode.AssistantMode
import com.brarevan.swords.ime.mode.AutoSendIntervals
import com.brarevan.swords.ime.mode.GreetingTypes
import com.brarevan.swords.ime.mode.PasteDestination
import com.brarevan.swords.ime.mode.PolishInputTarget
import com.brarevan.swords.ime.mode.PolishSendMode
import com.brarevan.swords.ime.mode.ReplyPage
import com.brarevan.swords.ime.mode.ReplySource
import com.brarevan.swords.ime.mode.ReplyTone

/**
 * The keyboard's AI panel for REPLY, POLISH and ANALYSIS: a mode bar on top and the current
 * mode's page below, drawn in the selected keyboard theme's colours. Every request goes through
 * [AIAssistant]; a picked result goes to the host field through [Listener.onCommit].
 */
class AssistantPanel(context: Context) : LinearLayout(context) {

    /**
     * Callbacks to the host. The panel has no access to the host field, so clipboard reads,
     * commits, deletions and the enter key all go through these calls.
     */
    interface Listener {
        fun onModeSelect(mode: AssistantMode)
        fun onHeightChanged(heightDp: Int)
        fun onPolishKeyboardVisibility(visible: Boolean)
        /**
         * May return null; pasteSource trims the result and treats null and blank the same way, as
         * an empty clipboard.
         */
        fun clipboardText(): String?
        fun onCommit(text: String)
        fun onDelete()
        fun onClear()
        fun onEnter()
        fun onClose()
        /**
         * Only starts the pick. pickImage records pasteDestination before calling this, so a later
         * onImageRecognized is routed to the page that asked.
         */
        fun pickConversationImage()
    }

    /**
     * Stays null until attach is called; while it is null, request returns at once and no job
     * runs.
     */
    private var assistant: AIAssistant? = null
    private var listener: Listener? = null
    /**
     * Re-read from KeyboardThemeSettings on every show, so a theme change appears the next time
     * the panel is shown.
     */
    private var palette = KeyboardThemePalette()
    private var darkMode = false
    /**
     * Set by the host. setPolishTarget uses it both as the bottom padding and as the height it
     * reports.
     */
    private var keyboardHeightDp = 0

    /**
     * Starts as REPLY, so the first show(REPLY) skips the cancel-and-reset branch in show.
     */
    private var mode = AssistantMode.REPLY
    private var replyPage = ReplyPage.COMPOSE
    private var replySource = ReplySource.PASTED_TEXT
    private var pasteDestination = PasteDestination.REPLY
    /**
     * Pasted or image-recognised text shared by REPLY and ANALYSIS. clearResults does not touch
     * it, so it survives mode switches.
     */
    private var sourceText = ""
    /**
     * When null, the first tone from tones() is both shown as selected and used for generation.
     */
    private var selectedToneID: String? = null
    /**
     * Not cleared by clearResults, only by takeSource. generateReply passes it as context, so a
     * reply made after 读懂 is guided by that analysis.
     */
    private var replyAnalysis: ReplyAnalysis? = null
    private var messageAnalysis: MessageAnalysis? = null
    private var greetingType: String? = null
    /**
     * Holds reply, greeting and polish results alike; each request empties it before the new job
     * runs.
     */
    private var options: List<String> = emptyList()
    private var quickSuggestions: List<QuickPolishSuggestion> = emptyList()
    /**
     * Holds a progress, error or empty-clipboard message; null hides the status line.
     */
    private var status: String? = null

    // The polish draft: the keyboard types here while it is shown in POLISH.
    private val draft = StringBuilder()
    /**
     * Index into draft in UTF-16 chars; the draft methods keep it within 0..draft.length.
     */
    private var draftCursor = 0
    /**
     * Set only while the POLISH page is rendered. render resets it first, so updateDraftView does
     * nothing on other pages.
     */
    private var draftView: TextView? = null
    private var polishTarget = PolishInputTarget.DRAFT
    /**
     * Matched by stored rawValue; a missing or unknown stored value falls back to MANUAL.
     */
    private var sendMode = PolishSendMode.entries.firstOrNull {
        it.rawValue == SharedDefaults.standard.getInt(SEND_MODE_KEY, PolishSendMode.MANUAL.rawValue)
    } ?: PolishSendMode.MANUAL
    /**
     * Delay in seconds for AUTO_SEND; commit converts it to milliseconds, so 3 becomes 3000 ms.
     */
    private var autoSendSeconds = SharedDefaults.standard.getInt(AUTO_SEND_SECONDS_KEY, AutoSendIntervals.defaultSeconds)
    /**
     * Bound to the main looper, so the delayed onEnter runs on the UI thread.
     */
    private val sendHandler = Handler(Looper.getMainLooper())
    /**
     * One shared Runnable instance, so removeCallbacks in commit can cancel a pending send before
     * posting a new one.
     */
    private val autoSend = Runnable { listener?.onEnter() }

    private val modeBar = LinearLayout(context)
    /**
     * Placed inside the ScrollView in init, so long lists of options scroll vertically.
     */
    private val content = LinearLayout(context).apply { orientation = VERTICAL }

    init {
        orientation = VERTICAL
        addView(modeBar, LayoutParams(LayoutParams.MATCH_PARENT, dp(40)))
        // Zero height with weight 1 gives the scroll view all the height left under the 40 dp mode
        // bar.
        addView(ScrollView(context).apply { addView(content) }, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
    }

    fun attach(assistant: AIAssistant) {
        this.assistant = assistant
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    fun setKeyboardHeightDp(heightDp: Int) {
        keyboardHeightDp = heightDp
    }

    /**
     * Switching to a different mode cancels any running generation, puts REPLY back on its compose
     * page and drops old results. Showing the same mode again keeps them. Theme and dark mode are
     * read again on every call.
     */
    fun show(mode: AssistantMode) {
        if (mode != this.mode) {
            assistant?.cancelGeneration()
            this.mode = mode
            replyPage = ReplyPage.COMPOSE
            clearResults()
        }
        palette = KeyboardThemeSettings.selected.palette
        darkMode = KeyboardThemeSettings.isDarkMode(context)
        // POLISH starts with the keyboard typing into the draft.
        if (mode == AssistantMode.POLISH) setPolishTarget(PolishInputTarget.DRAFT) else setPadding(0, 0, 0, 0)
        render()
    }

    /**
     * Cancels any generation and clears results before opening the greeting type list. Only
     * replyPage changes, so the list appears only while mode is REPLY.
     */
    fun showGreeting() {
        assistant?.cancelGeneration()
        clearResults()
        replyPage = ReplyPage.GREETING_TYPES
        render()
    }

    /**
     * Recognised text becomes the source just like pasted text, but flagged as a screenshot. It
     * goes to whichever page set pasteDestination.
     */
    fun onImageRecognized(text: String) {
        replySource = ReplySource.CONVERSATION_IMAGE
        takeSource(text)
    }

    /**
     * Shows the message only; the current source and results stay as they were.
     */
    fun onImageRecognitionFailed(message: String) {
        status = message
        render()
    }

    /**
     * Inserts at the cursor and moves the cursor past the text. For example, draft "ab" with
     * cursor 1 and text "x" gives "axb" with cursor 2.
     */
    fun insertIntoPolishDraft(text: String) {
        draft.insert(draftCursor, text)
        draftCursor += text.length
        updateDraftView()
    }

    /**
     * Counts in code points, so a surrogate pair is removed whole, and the count is capped at what
     * lies before the cursor. For example, "a😀" with cursor 3 and codePoints 1: available is 2,
     * start is 1, and both chars of the emoji are deleted.
     */
    fun deletePolishDraftBeforeCursor(codePoints: Int) {
        val available = Character.codePointCount(draft, 0, draftCursor)
        val start = Character.offsetByCodePoints(draft, draftCursor, -codePoints.coerceAtMost(available))
        draft.delete(start, draftCursor)
        draftCursor = start
        updateDraftView()
    }

    /**
     * Returns up to limit UTF-16 chars ending at the cursor; the start is clamped at 0.
     */
    fun polishDraftTextBeforeCursor(limit: Int): String =
        draft.substring((draftCursor - limit).coerceAtLeast(0), draftCursor)

    /**
     * delta counts UTF-16 chars. The result is clamped, so moving past either end stops there.
     */
    fun movePolishDraftCursor(delta: Int) {
        draftCursor = (draftCursor + delta).coerceIn(0, draft.length)
        updateDraftView()
    }

    /**
     * Also called by commit once a polished result has gone to the host.
     */
    fun clearPolishDraft() {
        draft.clear()
        draftCursor = 0
        updateDraftView()
    }

    // ---- Jobs ----

    private fun pasteSource(destination: PasteDestination) {
        pasteDestination = destination
        // The clipboard is trimmed first. If nothing is left, only a status is shown and the
        // previous source and results are kept.
        val text = listener?.clipboardText()?.trim().orEmpty()
        if (text.isEmpty()) {
            status = "剪贴板里没有文字"
            render()
            return
        }
        replySource = ReplySource.PASTED_TEXT
        takeSource(text)
    }

    private fun pickImage(destination: PasteDestination) {
        pasteDestination = destination
        listener?.pickConversationImage()
    }

    /** New source text feeds a reply or an analysis, whichever asked for it. */
    private fun takeSource(text: String) {
        // Dropping replyAnalysis keeps an analysis of the old text from steering replies to the
        // new text. The ANALYSIS branch leaves replyPage alone.
        sourceText = text
        replyAnalysis = null
        when (pasteDestination) {
            PasteDestination.REPLY -> {
                replyPage = ReplyPage.COMPOSE
                generateReply()
            }
            PasteDestination.ANALYSIS -> analyzeMessage()
        }
    }

    private fun generateReply() {
        val scene = PolishSceneSelectionStore.lastSelectedPolishScene()
        // Uses the selected tone, else the first one. With no personas selected, tone is null and
        // an empty prompt is sent.
        val tone = tones().let { all -> all.firstOrNull { it.id == selectedToneID } ?: all.firstOrNull() }
        request {
            // A scene customization is looked up only when a polish scene is selected; the last
            // flag tells the assistant the text came from a screenshot.
            generateReply(
                sourceText,
                tone?.prompt.orEmpty(),
                replyAnalysis,
                scene,
                scene?.let { PolishSceneSelectionStore.customization(it.id) },
                replySource == ReplySource.CONVERSATION_IMAGE,
                { options = it; done() },
                ::fail
            )
        }
    }

    private fun understandReply() {
        val scene = PolishSceneSelectionStore.lastSelectedPolishScene()
        // Set before request so the progress line appears on the UNDERSTAND page.
        replyPage = ReplyPage.UNDERSTAND
        request {
            analyzeReply(
                sourceText,
                replySource == ReplySource.CONVERSATION_IMAGE,
                scene,
                scene?.let { PolishSceneSelectionStore.customization(it.id) },
                { replyAnalysis = it; done() },
                ::fail
            )
        }
    }

    private fun analyzeMessage() {
        // Unlike the other jobs, an analysis needs a selected scene; without one the method
        // returns and no request or status follows.
        val scene = PolishSceneSelectionStore.lastSelectedAnalysisScene() ?: return
        request {
            analyze(
                sourceText,
                replySource == ReplySource.CONVERSATION_IMAGE,
                scene,
                PolishSceneSelectionStore.customization(scene.id),
                { messageAnalysis = it; done() },
                ::fail
            )
        }
    }

    private fun generateGreetings(type: String) {
        val scene = PolishSceneSelectionStore.lastSelectedPolishScene()
        // Kept so the 换一批 chip can ask again for the same type.
        greetingType = type
        replyPage = ReplyPage.GREETING_OPTIONS
        request {
            generateGreetings(
                type,
                scene,
                scene?.let { PolishSceneSelectionStore.customization(it.id) },
                { options = it; done() },
                ::fail
            )
        }
    }

    private fun polishDraft(quick: Boolean) {
        val text = draft.toString().trim()
        val scene = PolishSceneSelectionStore.lastSelectedPolishScene()
        // An empty draft or a missing polish scene returns before request, so results are not
        // cleared and no status is shown.
        if (text.isEmpty() || scene == null) return
        val customization = PolishSceneSelectionStore.customization(scene.id)
        request {
            // Quick polish sends every selected tone as a persona and gets suggestions tagged by
            // personaID. Normal polish sends only the chosen style's prompt, or null when none is
            // chosen.
            if (quick) {
                quickPolish(
                    text,
                    scene,
                    customization,
                    tones().map { QuickPolishPersona(it.id, it.title, it.prompt) },
                    { quickSuggestions = it; polishDone() },
                    ::fail
                )
            } else {
                polish(text, scene, customization, polishStyle()?.prompt, { options = it; polishDone() }, ::fail)
            }
        }
    }

    /** Results take the keyboard's place, so the host-field keys show under them. */
    private fun polishDone() {
        // Runs only on success; fail leaves the keyboard typing into the draft.
        setPolishTarget(PolishInputTarget.HOST)
        done()
    }

    /**
     * Clears results, shows progress and renders before running the block, so the progress line is
     * up even if a callback arrives at once. With no assistant it returns first, and old results
     * stay.
     */
    private fun request(block: AIAssistant.() -> Unit) {
        val assistant = assistant ?: return
        clearResults()
        status = "生成中…"
        render()
        assistant.block()
    }

    private fun done() {
        status = null
        render()
    }

    private fun fail(error: Throwable) {
        // Falls back to a generic message when the Throwable has none.
        status = error.message ?: "请求失败，请重试"
        render()
    }

    /**
     * Leaves sourceText, replyAnalysis, greetingType and the draft untouched.
     */
    private fun clearResults() {
        options = emptyList()
        quickSuggestions = emptyList()
        messageAnalysis = null
        status = null
    }

    /**
     * Outside POLISH the text is only forwarded. In POLISH a pending auto-send is cancelled before
     * the new one is posted, so only the latest commit's timer runs. With AUTO_SEND at 5 seconds,
     * onEnter fires 5000 ms later.
     */
    private fun commit(text: String) {
        listener?.onCommit(text)
        if (mode != AssistantMode.POLISH) return
        // A polished result replaces the draft it came from; the send mode decides the enter key.
        clearPolishDraft()
        sendHandler.removeCallbacks(autoSend)
        when (sendMode) {
            PolishSendMode.MANUAL -> Unit
            PolishSendMode.TAP_TO_SEND -> listener?.onEnter()
            PolishSendMode.AUTO_SEND -> sendHandler.postDelayed(autoSend, autoSendSeconds * 1000L)
        }
    }

    /**
     * Besides the padding, it reports keyboard visibility and the panel height to the host. HOST
     * reports the bare keyboard height; DRAFT adds POLISH_DRAFT_AREA_DP.
     */
    private fun setPolishTarget(target: PolishInputTarget) {
        polishTarget = target
        val keyboardShown = target == PolishInputTarget.DRAFT
        // With the keyboard shown it covers the bottom of the panel; the panel grows by its height.
        setPadding(0, 0, 0, if (keyboardShown) dp(keyboardHeightDp) else 0)
        listener?.onPolishKeyboardVisibility(keyboardShown)
        listener?.onHeightChanged(if (keyboardShown) keyboardHeightDp + POLISH_DRAFT_AREA_DP else keyboardHeightDp)
    }

    // ---- Selections ----

    private fun tones(): List<ReplyTone> =
        PersonaSelectionStore.selectedPersonas().map {
            // Rebuilt from PersonaSelectionStore on every call, so persona changes show on the
            // next render.
            ReplyTone(id = it.id, emoji = it.emoji, title = it.name, prompt = PersonaSelectionStore.prompt(it))
        }

    private fun polishStyle(): ReplyTone? {
        // Read from SharedDefaults.shared, unlike the send-mode keys. An id that is no longer
        // among the selected personas yields null.
        val id = SharedDefaults.shared.getString(PolishSceneSelectionStore.lastPolishChatStyleIDKey, null)
        return tones().firstOrNull { it.id == id }
    }

    private fun selectPolishStyle(tone: ReplyTone) {
        // Tapping the selected style again polishes without one.
        val id = if (polishStyle()?.id == tone.id) null else tone.id
        // Storing null removes the key, so polishStyle returns null afterwards.
        SharedDefaults.shared.edit().putString(PolishSceneSelectionStore.lastPolishChatStyleIDKey, id).apply()
        render()
    }

    private fun currentScene(): PolishScene? =
        if (mode == AssistantMode.ANALYSIS) PolishSceneSelectionStore.lastSelectedAnalysisScene()
        else PolishSceneSelectionStore.lastSelectedPolishScene()

    /**
     * Stored by scene name. ANALYSIS keeps a selection separate from the other modes, matching
     * currentScene.
     */
    private fun selectScene(scene: PolishScene) {
        if (mode == AssistantMode.ANALYSIS) PolishSceneSelectionStore.saveLastSelectedAnalysisScene(scene.name)
        else PolishSceneSelectionStore.saveLastSelectedPolishScene(scene.name)
        render()
    }

    /**
     * Persists both values. The default argument keeps the current seconds when MANUAL or
     * TAP_TO_SEND is chosen.
     */
    private fun selectSendMode(mode: PolishSendMode, seconds: Int = autoSendSeconds) {
        sendMode = mode
        autoSendSeconds = seconds
        SharedDefaults.standard.edit()
            .putInt(SEND_MODE_KEY, mode.rawValue)
            .putInt(AUTO_SEND_SECONDS_KEY, seconds)
            .apply()
        render()
    }

    // ---- Pages ----

    private fun render() {
        // Only the first background colour is used, so a gradient theme gives a flat panel.
        setBackgroundColor(palette.background.colors.first().resolve(darkMode))
        modeBar.removeAllViews()
        // KEYBOARD has no page here, so it gets no chip; the close chip is added after the modes.
        AssistantMode.entries.filter { it != AssistantMode.KEYBOARD }.forEach { entry ->
            modeBar.addView(chip(MODE_TITLES.getValue(entry), entry == mode) { listener?.onModeSelect(entry) })
        }
        modeBar.addView(chip("收起", false) { listener?.onClose() })
        content.removeAllViews()
        // Reset before the pages are rebuilt, so updateDraftView cannot write into a view that was
        // just removed.
        draftView = null
        when (mode) {
            AssistantMode.REPLY -> renderReply()
            AssistantMode.POLISH -> renderPolish()
            AssistantMode.ANALYSIS -> renderAnalysis()
            AssistantMode.KEYBOARD -> Unit
        }
    }

    private fun renderReply() {
        when (replyPage) {
            ReplyPage.COMPOSE -> {
                row(
                    chip("粘贴", false) { pasteSource(PasteDestination.REPLY) },
                    chip("截图", false) { pickImage(PasteDestination.REPLY) },
                    chip("读懂", false) { if (sourceText.isNotEmpty()) understandReply() },
                    chip("开场白", false) { showGreeting() },
                    chip("短语", false) { replyPage = ReplyPage.OPENING_LINES; render() },
                )
                sourcePreview()
                sceneRow()
                // The selected chip is selectedToneID, or else the first tone. A tap regenerates
                // when there is source text, and otherwise only re-renders.
                row(*tones().map { tone ->
                    chip("${tone.emoji}${tone.title}", tone.id == (selectedToneID ?: tones().firstOrNull()?.id)) {
                        selectedToneID = tone.id
                        if (sourceText.isNotEmpty()) generateReply() else render()
                    }
                }.toTypedArray())
                statusLine()
                // Tapping an option commits it; in REPLY commit does nothing more than forward it.
                options.forEach { option -> card(option) { commit(option) } }
            }
            ReplyPage.UNDERSTAND -> {
                row(chip("返回", false) { replyPage = ReplyPage.COMPOSE; render() })
                sourcePreview()
                statusLine()
                // Filled once analyzeReply succeeds; 按此回复 returns to compose and generates with
                // this analysis as context.
                replyAnalysis?.let { analysis ->
                    text("${analysis.signalTitle}  ${analysis.score}分", bold = true)
                    text(analysis.meaning)
                    text(analysis.strategy)
                    row(chip("按此回复", true) { replyPage = ReplyPage.COMPOSE; generateReply() })
                }
            }
            ReplyPage.GREETING_TYPES -> {
                row(chip("返回", false) { replyPage = ReplyPage.COMPOSE; render() })
                sceneRow()
                // Types are shown in rows of 4; for example, 10 types give rows of 4, 4 and 2.
                GreetingTypes.all.chunked(4).forEach { types ->
                    row(*types.map { type -> chip(type, false) { generateGreetings(type) } }.toTypedArray())
                }
                statusLine()
            }
            ReplyPage.GREETING_OPTIONS -> {
                // 换一批 repeats generateGreetings with the stored type, which clears the shown batch
                // first.
                row(
                    chip("返回", false) { showGreeting() },
                    chip("换一批", false) { greetingType?.let { generateGreetings(it) } },
                )
                greetingType?.let { text(it, bold = true) }
                statusLine()
                options.forEach { option -> card(option) { commit(option) } }
            }
            ReplyPage.OPENING_LINES -> {
                row(chip("返回", false) { replyPage = ReplyPage.COMPOSE; render() })
                // Custom phrases are read fresh from CustomMessageStore on every render, with no
                // request.
                val messages = CustomMessageStore.allMessages()
                if (messages.isEmpty()) text("还没有自定义短语")
                messages.forEach { message -> card(message.text) { commit(message.text) } }
            }
        }
    }

    private fun renderAnalysis() {
        row(
            chip("粘贴", false) { pasteSource(PasteDestination.ANALYSIS) },
            chip("截图", false) { pickImage(PasteDestination.ANALYSIS) },
        )
        sourcePreview()
        sceneRow()
        statusLine()
        messageAnalysis?.let { analysis ->
            text("${analysis.signalTitle}  ${analysis.score}分", bold = true)
            text(analysis.meaning)
            text(analysis.strategy)
            // Suggested replies go straight to the host through commit.
            analysis.replySuggestions.forEach { suggestion -> card(suggestion) { commit(suggestion) } }
        }
    }

    private fun renderPolish() {
        // The draft is shown as a card. Tapping it hands the keyboard back to the draft, and
        // updateDraftView fills in its text.
        draftView = card("") { setPolishTarget(PolishInputTarget.DRAFT); render() }
        updateDraftView()
        row(
            chip("开始润色", true) { polishDraft(quick = false) },
            chip("快捷润色", true) { polishDraft(quick = true) },
        )
        val style = polishStyle()
        // The chip matching the stored style is selected; tapping it again clears the style.
        row(*tones().map { tone -> chip("${tone.emoji}${tone.title}", tone.id == style?.id) { selectPolishStyle(tone) } }.toTypedArray())
        sceneRow()
        // The interval chips appear only under AUTO_SEND, because the filter keeps all intervals
        // or none.
        row(
            chip("手动发送", sendMode == PolishSendMode.MANUAL) { selectSendMode(PolishSendMode.MANUAL) },
            chip("点选即发", sendMode == PolishSendMode.TAP_TO_SEND) { selectSendMode(PolishSendMode.TAP_TO_SEND) },
            chip("自动发送", sendMode == PolishSendMode.AUTO_SEND) { selectSendMode(PolishSendMode.AUTO_SEND) },
            *AutoSendIntervals.all.filter { sendMode == PolishSendMode.AUTO_SEND }.map { seconds ->
                chip("${seconds}秒", seconds == autoSendSeconds) { selectSendMode(PolishSendMode.AUTO_SEND, seconds) }
            }.toTypedArray(),
        )
        statusLine()
        options.forEach { option -> card(option) { commit(option) } }
        // A suggestion whose persona is no longer selected shows without an emoji or title.
        val tones = tones().associateBy { it.id }
        quickSuggestions.forEach { suggestion ->
            val tone = tones[suggestion.personaID]
            card("${tone?.emoji.orEmpty()}${tone?.title.orEmpty()}：${suggestion.text}") { commit(suggestion.text) }
        }
        // These host-field keys appear only after polishDone has moved input to HOST, when the
        // keyboard is hidden.
        if (polishTarget == PolishInputTarget.HOST) {
            row(
                chip("删除", false) { listener?.onDelete() },
                chip("清空", false) { listener?.onClear() },
                chip("发送", true) { listener?.onEnter() },
            )
        }
    }

    private fun updateDraftView() {
        val view = draftView ?: return
        // The cursor is shown as '|' in a copy, so the draft is unchanged; "ab" with cursor 1
        // shows as "a|b".
        view.text = if (draft.isEmpty()) "输入要润色的话" else StringBuilder(draft).insert(draftCursor, '|')
    }

    private fun sourcePreview() {
        if (sourceText.isEmpty()) return
        // The prefix tells whether the text came from a screenshot or was pasted as the other
        // person's message.
        val label = if (replySource == ReplySource.CONVERSATION_IMAGE) "截图" else "对方"
        text("$label：$sourceText")
    }

    private fun sceneRow() {
        // currentScene follows the mode, so this row edits the analysis or the polish selection.
        val current = currentScene()
        row(*PolishSceneSelectionStore.selectedScenes().map { scene ->
            chip("${scene.emoji}${scene.name}", scene.id == current?.id) { selectScene(scene) }
        }.toTypedArray())
    }

    private fun statusLine() {
        // Shown in the palette's warning colour for progress, errors and notices alike.
        status?.let { text(it, color = palette.warning.resolve(darkMode)) }
    }

    // ---- Views ----

    private fun text(value: String, bold: Boolean = false, color: Int = palette.primaryText.resolve(darkMode)): TextView =
        TextView(context).apply {
            text = value
            setTextColor(color)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, if (bold) 16f else 14f)
            if (bold) typeface = Typeface.DEFAULT_BOLD
            setPadding(dp(12), dp(4), dp(12), dp(4))
            // Each view adds itself to content, so a page's layout order is the order in which it
            // calls text, card and row.
            content.addView(this)
        }

    /**
     * The cast works because text has already added the view to content, a LinearLayout, which
     * gave it LinearLayout params.
     */
    private fun card(value: String, onClick: () -> Unit): TextView =
        text(value).apply {
            background = rounded(palette.panel.resolve(darkMode))
            setOnClickListener { onClick() }
            (layoutParams as LayoutParams).setMargins(dp(8), dp(4), dp(8), dp(4))
        }

    /**
     * Not added anywhere; row or modeBar adds it. A selected chip draws accentText, or panel when
     * accentText is null, on the accent fill.
     */
    private fun chip(label: String, selected: Boolean, onClick: () -> Unit): TextView =
        TextView(context).apply {
            text = label
            gravity = Gravity.CENTER
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            setTextColor(
                if (selected) (palette.accentText ?: palette.panel).resolve(darkMode)
                else palette.primaryText.resolve(darkMode)
            )
            background = rounded((if (selected) palette.accent else palette.key).resolve(darkMode))
            setPadding(dp(12), dp(6), dp(12), dp(6))
            layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                setMargins(dp(4), dp(4), dp(4), dp(4))
            }
            setOnClickListener { onClick() }
        }

    /**
     * Wraps the chips in a HorizontalScrollView so a long row scrolls sideways instead of
     * squeezing.
     */
    private fun row(vararg views: View) {
        val line = LinearLayout(context)
        views.forEach { line.addView(it) }
        content.addView(HorizontalScrollView(context).apply { isHorizontalScrollBarEnabled = false; addView(line) })
    }

    private fun rounded(color: Int) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(8).toFloat()
    }

    /**
     * Truncates toward zero; for example, 40 dp at density 2.75 gives 110 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private companion object {
        // Keys in SharedDefaults.standard; selectSendMode writes both, and the field initialisers
        // read them back.
        const val SEND_MODE_KEY = "polishSendMode"
        const val AUTO_SEND_SECONDS_KEY = "polishAutoSendSeconds"
        // Room above the keyboard for the draft and its buttons: 289 + 131 gives the service's 420.
        const val POLISH_DRAFT_AREA_DP = 131
        val MODE_TITLES = mapOf(
            AssistantMode.REPLY to "回复",
            AssistantMode.POLISH to "润色",
            AssistantMode.ANALYSIS to "分析",
        )
    }
}
