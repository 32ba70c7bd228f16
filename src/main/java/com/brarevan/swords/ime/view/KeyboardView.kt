/*
 * Lays out and paints the keyboard as a flat list of Regions, each a rectangle with a look, a
 * label and an optional touch target. Setters and render only mark regionsDirty; onDraw and
 * onTouchEvent call layoutRegions before they use the list. layoutRegions stacks the mode bar,
 * candidate bar and optional T9 row from the top, then fills what is left with the settings sheet,
 * emoji panel, nine-key pad or key rows. Drawing walks the list and resolves key appearance
 * through KeyboardThemeResolver, while touch handling hit-tests the same list, tracks one pointer
 * and fires the target at the listener on release. setTheme must run before the first draw or
 * touch, since theme is lateinit and layout reads it.
 */
package com.brarevan.swords.ime.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.TextPaint
import android.text.TextUtils
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import androidx.core.graphics.ColorUtils
import com.brarevan.swords.core.theme.DecorationContentMode
import com.brarevan.swords.core.theme.DecorationPlacement
import com.brarevan.swords.core.theme.GradientDirection
import com.brarevan.swords.core.theme.KeyIntent
import com.brarevan.swords.core.theme.KeyLayout
import com.brarevan.swords.core.theme.KeyPage
import com.brarevan.swords.core.theme.KeyRole
import com.brarevan.swords.core.theme.KeyState
import com.brarevan.swords.core.theme.KeyboardTheme
import com.brarevan.swords.core.theme.KeyboardThemeBackground
import com.brarevan.swords.core.theme.KeyboardThemeColor
import com.brarevan.swords.core.theme.KeyboardThemeDecoration
import com.brarevan.swords.core.theme.KeyboardThemeResolver
import com.brarevan.swords.core.theme.ResolvedKeyAppearance
import com.brarevan.swords.ime.keyboard.ChineseLayout
import com.brarevan.swords.ime.keyboard.InputLanguage
import com.brarevan.swords.ime.keyboard.KeyDef
import com.brarevan.swords.ime.keyboard.KeyboardMetrics
import com.brarevan.swords.ime.keyboard.LayoutCatalog
import com.brarevan.swords.ime.keyboard.LayoutMode
import com.brarevan.swords.ime.keyboard.ShiftState
import com.brarevan.swords.ime.mode.AssistantMode

/**
 * Draws the whole keyboard from one [KeyboardRenderState]: the mode bar, the candidate bar (or
 * the pasteboard chip), the T9 syllable row, and below them the keys, the emoji panel or the
 * keyboard settings sheet. Every touch is handed to the [Listener]; the view keeps no input state
 * of its own beyond the gesture in progress.
 */
class KeyboardView(context: Context) : View(context) {

    /**
     * fire maps taps to these calls one to one. onDeleteRepeat, the space calls and
     * onShiftLongPress come from timers and moves, and press sends onKey(Delete) directly.
     */
    interface Listener {
        fun onKey(key: KeyDef)
        fun onDeleteRepeat()
        fun onSpaceLongPress()
        fun onSpaceDrag(dx: Float, dy: Float)
        fun onSpaceLongPressEnd()
        fun onShiftLongPress()
        fun onCandidateTap(absoluteIndex: Int)
        fun onT9SyllableTap(index: Int)
        fun onNineKeyPunctuation(index: Int)
        fun onPasteboardTap()
        fun onCandidatePage(delta: Int)
        fun onEmojiTap(emoji: String)
        fun onEmojiCategoryTap(index: Int)
        fun onEmojiBackspace()
        fun onEmojiClose()
        fun onModeSelect(mode: AssistantMode)
        fun onKeyboardSettingsBack()
        fun onChineseLayoutSelect(layout: ChineseLayout)
        fun onOpenGreeting()
        fun onCollapseKeyboard()
    }

    /** What a touch on a region does. */
    private sealed interface Target {
        data class Key(val key: KeyDef) : Target
        data class Candidate(val index: Int) : Target
        data class CandidatePage(val delta: Int) : Target
        data class Mode(val mode: AssistantMode) : Target
        data object Pasteboard : Target
        data class T9Syllable(val index: Int) : Target
        data class NineKeyPunctuation(val index: Int) : Target
        data class Emoji(val emoji: String) : Target
        data class EmojiCategory(val index: Int) : Target
        data object EmojiBackspace : Target
        data object EmojiClose : Target
        data object SettingsBack : Target
        data class Layout(val layout: ChineseLayout) : Target
        data object Greeting : Target
        data object Collapse : Target
    }

    /**
     * Chooses the branch in drawRegion. EMOJI regions are also drawn clipped to the grid and hit
     * only where the grid is visible.
     */
    private enum class Look { KEY, MODE, CANDIDATE, CHIP, SYLLABLE, ARROW, EMOJI, TAB, PANEL_BUTTON, TITLE }

    /**
     * A null target makes a region inert: hit skips it and ARROW draws it dimmed. intent is needed
     * for KEY looks, since drawKey returns early without it.
     */
    private class Region(
        val rect: RectF,
        val target: Target?,
        val look: Look,
        val label: String,
        val sublabel: String? = null,
        val intent: KeyIntent? = null,
        val selected: Boolean = false,
        val textSizeSp: Float = 15f,
    )

    private var listener: Listener? = null
    private lateinit var theme: KeyboardTheme
    private var darkMode = false
    private var showInputAccessory = true
    /**
     * The only input to layout and drawing besides the theme, dark mode and showInputAccessory.
     */
    private var state = KeyboardRenderState.Default

    private val density = resources.displayMetrics.density
    /**
     * Order matters: hit takes the last matching region with a target, and onDraw paints in list
     * order.
     */
    private val regions = ArrayList<Region>()
    private var regionsDirty = true
    /**
     * The visible part of the emoji grid, used to clip emoji drawing and to limit emoji hits.
     */
    private var emojiGrid = RectF()
    /**
     * The switcher track behind the mode segments, painted as one pill before the segments.
     */
    private var modeTrack = RectF()
    /**
     * Pixels scrolled within the current category. layoutEmojiPanel resets it on a category change
     * and clamps it to the content.
     */
    private var emojiScroll = 0f
    private var emojiContentHeight = 0f
    /**
     * -1 matches no category, so the first emoji layout always starts at the top.
     */
    private var emojiScrollCategory = -1

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    /**
     * Keyed by asset name; a missing asset is cached as null so the lookup is not repeated.
     * setDarkMode clears it because the dark asset names differ.
     */
    private val drawableCache = HashMap<String, Drawable?>()
    private var characterTypeface: Typeface = Typeface.DEFAULT

    /**
     * Read once, the first time the emoji panel is laid out. Blank entries and empty lines are
     * dropped, so every category has a first emoji for its tab.
     */
    private val emojiCategories: List<List<String>> by lazy {
        // One category a line: its emoji separated by spaces, the first one standing for the tab.
        context.assets.open(EMOJI_ASSET).bufferedReader().useLines { lines ->
            lines.map { line -> line.split(' ').filter { it.isNotBlank() } }.filter { it.isNotEmpty() }.toList()
        }
    }

    // The gesture in progress.
    private var activePointerId = MotionEvent.INVALID_POINTER_ID
    /**
     * Compared by identity in drawRegion to draw the pressed state.
     */
    private var pressed: Region? = null
    private var downX = 0f
    private var downY = 0f
    private var lastX = 0f
    private var lastY = 0f
    /**
     * Once set, release does not fire the tap; delete, shift long press and space drag set it.
     */
    private var longPressFired = false
    private var spaceDragging = false
    private var emojiScrolling = false
    /**
     * Movement beyond this starts a space drag or an emoji scroll.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    /**
     * First runs DELETE_REPEAT_DELAY_MS after the press, then posts itself every 60 ms until
     * release removes it.
     */
    private val deleteRepeat = object : Runnable {
        override fun run() {
            longPressFired = true
            listener?.onDeleteRepeat()
            postDelayed(this, DELETE_REPEAT_INTERVAL_MS)
        }
    }
    private val shiftLongPress = Runnable {
        longPressFired = true
        listener?.onShiftLongPress()
    }
    private val spaceLongPress = Runnable { startSpaceDrag() }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    /**
     * Typeface and key text sizes depend on the theme, so the typeface is reloaded and the regions
     * are rebuilt.
     */
    fun setTheme(theme: KeyboardTheme) {
        this.theme = theme
        characterTypeface = loadCharacterTypeface()
        regionsDirty = true
        invalidate()
    }

    /**
     * Colours are resolved at draw time, so only the drawables are refetched; the regions stay.
     */
    fun setDarkMode(darkMode: Boolean) {
        this.darkMode = darkMode
        drawableCache.clear()
        invalidate()
    }

    fun setShowInputAccessory(show: Boolean) {
        if (showInputAccessory == show) return
        showInputAccessory = show
        regionsDirty = true
        invalidate()
    }

    /**
     * requestLayout is needed only when the emoji panel or the T9 row changes the height; every
     * call redraws.
     */
    fun render(state: KeyboardRenderState) {
        val heightChanged = heightDp(state) != heightDp(this.state)
        this.state = state
        regionsDirty = true
        if (heightChanged) requestLayout()
        invalidate()
    }

    // ---- Measuring ---------------------------------------------------------------------------

    private fun t9RowVisible(state: KeyboardRenderState): Boolean =
        nineKeyPad(state) && state.t9PinyinSyllables.isNotEmpty() && !state.emojiPanelVisible

    /**
     * The nine-key pad applies only to Chinese with the NINE_KEY layout; English always gets
     * QWERTY rows.
     */
    private fun nineKeyPad(state: KeyboardRenderState): Boolean =
        state.language == InputLanguage.CHINESE && state.chineseLayout == ChineseLayout.NINE_KEY

    private fun heightDp(state: KeyboardRenderState): Float =
        KeyboardMetrics.totalHeightDp(state.emojiPanelVisible, t9RowVisible(state))

    /**
     * Takes the full width offered and asks for the state's height in pixels, as the parent's spec
     * allows.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        setMeasuredDimension(width, resolveSize(dp(heightDp(state)).toInt(), heightMeasureSpec))
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        regionsDirty = true
    }

    private fun dp(value: Float): Float = value * density

    /**
     * Goes through display metrics so the user's font scale applies, unlike dp.
     */
    private fun sp(value: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, resources.displayMetrics)

    private fun color(value: KeyboardThemeColor): Int = value.resolve(darkMode)

    // ---- Layout ------------------------------------------------------------------------------

    private fun layoutRegions() {
        regions.clear()
        val w = width.toFloat()
        var y = dp(KeyboardMetrics.TOP_INSET_DP)
        // The mode bar's height is reserved even when it is hidden, so the rest of the keyboard
        // does not shift.
        if (showInputAccessory) layoutModeBar(y, w)
        y += dp(KeyboardMetrics.MODE_BAR_HEIGHT_DP)
        layoutCandidateBar(y, w)
        y += dp(KeyboardMetrics.CANDIDATE_BAR_HEIGHT_DP)
        if (t9RowVisible(state)) {
            layoutT9Row(y, w)
            y += dp(KeyboardMetrics.T9_PINYIN_ROW_DP)
        }
        // A second top inset separates the bars from the key area.
        y += dp(KeyboardMetrics.TOP_INSET_DP)
        val area = RectF(0f, y, w, height - dp(KeyboardMetrics.BOTTOM_INSET_DP))
        // Settings win over emoji, and emoji over either pad, so each flag hides those below it.
        when {
            state.keyboardSettingsVisible -> layoutSettingsSheet(area)
            state.emojiPanelVisible -> layoutEmojiPanel(area)
            nineKeyPad(state) && state.layoutMode == LayoutMode.LETTERS -> layoutNineKeyPad(area)
            nineKeyPad(state) && state.layoutMode == LayoutMode.SYMBOLS -> layoutRows(area, nineKeySymbolRows())
            else -> layoutRows(area, LayoutCatalog.qwertyRows(state.language, state.layoutMode))
        }
        regionsDirty = false
    }

    /**
     * The label paint is set to the size and weight it is drawn with, so the segments fit their
     * text.
     */
    private fun layoutModeBar(top: Float, w: Float) {
        textPaint.textSize = sp(13f)
        textPaint.typeface = Typeface.DEFAULT_BOLD
        // One switcher track; every segment as wide as the widest label.
        val segment = AssistantMode.entries.maxOf { textPaint.measureText(modeLabel(it)) } + dp(28f)
        val bottom = top + dp(KeyboardMetrics.MODE_BAR_HEIGHT_DP) - dp(3f)
        modeTrack = RectF(dp(8f), top + dp(1f), dp(8f) + segment * AssistantMode.entries.size, bottom)
        AssistantMode.entries.forEachIndexed { index, mode ->
            val x = modeTrack.left + index * segment
            regions += Region(
                RectF(x, modeTrack.top, x + segment, bottom).apply { inset(dp(2f), dp(2f)) }, Target.Mode(mode),
                Look.MODE, modeLabel(mode), selected = mode == state.mode, textSizeSp = 13f,
            )
        }
    }

    /**
     * With no candidates the bar shows a pasteboard chip, or nothing when there is no pasteboard
     * text.
     */
    private fun layoutCandidateBar(top: Float, w: Float) {
        val bottom = top + dp(KeyboardMetrics.CANDIDATE_BAR_HEIGHT_DP)
        val candidates = state.candidates
        if (candidates.isEmpty()) {
            val text = state.pasteboardText ?: return
            textPaint.textSize = sp(14f)
            textPaint.typeface = Typeface.DEFAULT
            // Newlines become spaces so the chip stays on one line, and the text is cut with an
            // ellipsis to the width less 40 dp.
            val label = TextUtils.ellipsize(
                "粘贴：" + text.replace('\n', ' '), textPaint, w - dp(40f), TextUtils.TruncateAt.END,
            ).toString()
            val width = textPaint.measureText(label) + dp(24f)
            regions += Region(
                RectF(dp(8f), top + dp(5f), dp(8f) + width, bottom - dp(5f)), Target.Pasteboard, Look.CHIP, label,
                textSizeSp = 14f,
            )
            return
        }
        // A page holds at most 8 candidates. The offset is clamped so one past the end still shows
        // the last candidate.
        val offset = state.candidateOffset.coerceIn(0, candidates.size - 1)
        val end = minOf(candidates.size, offset + CANDIDATE_PAGE_SIZE)
        val arrowWidth = dp(34f)
        // Arrows appear when there is anything before or after the page, and then take two arrow
        // widths from the room.
        val paged = offset > 0 || end < candidates.size
        val available = w - dp(6f) - if (paged) arrowWidth * 2 else 0f
        textPaint.typeface = Typeface.DEFAULT
        textPaint.textSize = sp(CANDIDATE_TEXT_SP)
        val padding = dp(10f)
        // Each width is the text plus 10 dp padding on both sides. For example, 300 px of room and
        // a 400 px page give a scale of 0.75; a 700 px page gives 0.43, which is raised to 0.55.
        val natural = (offset until end).map { textPaint.measureText(candidates[it]) + padding * 2 }
        // A page that doesn't fit is drawn smaller rather than cut, so paging never skips one.
        val scale = (available / natural.sum()).coerceIn(0.55f, 1f)
        var x = dp(6f)
        for (index in offset until end) {
            val width = natural[index - offset] * scale
            if (x + width > available + dp(6f)) break
            regions += Region(
                RectF(x, top + dp(4f), x + width, bottom - dp(4f)), Target.Candidate(index), Look.CANDIDATE,
                candidates[index], selected = index == state.primaryCandidateIndex, textSizeSp = CANDIDATE_TEXT_SP * scale,
            )
            x += width
        }
        // An arrow with nothing in its direction gets a null target, so it is drawn dimmed and
        // can't be tapped.
        if (paged) {
            val left = w - arrowWidth * 2
            regions += Region(
                RectF(left, top, left + arrowWidth, bottom), Target.CandidatePage(-1).takeIf { offset > 0 },
                Look.ARROW, "‹", textSizeSp = 24f,
            )
            regions += Region(
                RectF(left + arrowWidth, top, w, bottom), Target.CandidatePage(1).takeIf { end < candidates.size },
                Look.ARROW, "›", textSizeSp = 24f,
            )
        }
    }

    /**
     * Syllables are placed left to right with 4 dp between them, and layout stops at the first one
     * that would pass the right edge.
     */
    private fun layoutT9Row(top: Float, w: Float) {
        textPaint.textSize = sp(14f)
        textPaint.typeface = Typeface.DEFAULT
        var x = dp(8f)
        state.t9PinyinSyllables.forEachIndexed { index, syllable ->
            val width = textPaint.measureText(syllable) + dp(18f)
            if (x + width > w) return
            regions += Region(
                RectF(x, top + dp(2f), x + width, top + dp(KeyboardMetrics.T9_PINYIN_ROW_DP) - dp(2f)),
                Target.T9Syllable(index), Look.SYLLABLE, syllable,
                selected = index == state.selectedT9PinyinSyllableIndex, textSizeSp = 14f,
            )
            x += width + dp(4f)
        }
    }

    /**
     * Needs at least three catalog rows. Delete ends the first row, the symbol toggle starts the
     * third, and the bottom row is taken from the QWERTY catalog.
     */
    private fun nineKeySymbolRows(): List<List<KeyDef>> {
        val rows = LayoutCatalog.nineKeySymbolRows.map { row -> row.map { KeyDef.Character(it) } }
        return listOf(
            rows[0] + KeyDef.Delete,
            rows[1],
            listOf(KeyDef.SymbolToggle) + rows[2],
            LayoutCatalog.qwertyRows(state.language, state.layoutMode).last(),
        )
    }

    /**
     * For example, 200 px, 4 rows and an 8 px gap give rows 44 px tall at tops 0, 52, 104 and 156
     * from the area top.
     */
    private fun rowTops(area: RectF, count: Int): Pair<FloatArray, Float> {
        val gap = dp(KeyboardMetrics.ROW_GAP_DP)
        val rowHeight = (area.height() - gap * (count - 1)) / count
        return FloatArray(count) { area.top + it * (rowHeight + gap) } to rowHeight
    }

    private fun layoutRows(area: RectF, rows: List<List<KeyDef>>) {
        val side = dp(3f)
        val gap = dp(KeyboardMetrics.KEY_GAP_DP)
        val inner = area.width() - side * 2
        // The width a key gets in a ten-key row; toggles are 1.5 units plus half a gap.
        val unit = (inner - gap * 9) / 10
        val toggleWidth = unit * 1.5f + gap / 2
        val (tops, rowHeight) = rowTops(area, rows.size)
        rows.forEachIndexed { rowIndex, row ->
            val top = tops[rowIndex]
            // A row that contains Space is a bottom row and uses the fixed widths below.
            val widths = if (KeyDef.Space in row) {
                bottomRowWidths(row, inner, gap)
            } else {
                val toggles = row.count { it !is KeyDef.Character }
                val characters = row.size - toggles
                val free = (inner - toggles * toggleWidth - gap * (row.size - 1)) / characters
                // Full rows keep the letter width; short rows without toggles spread out.
                val characterWidth = if (toggles == 0 && row.size >= 9) minOf(unit, free) else free
                row.map { if (it is KeyDef.Character) characterWidth else toggleWidth }
            }
            // Centres the row by splitting the unused width evenly on both sides.
            var x = side + (inner - widths.sum() - gap * (row.size - 1)) / 2
            row.forEachIndexed { index, key ->
                val rect = RectF(x, top, x + widths[index], top + rowHeight)
                addKey(rect, key, if (nineKeyPad(state)) KeyLayout.NINE_KEY else KeyLayout.QWERTY)
                x += widths[index] + gap
            }
        }
    }

    private fun bottomRowWidths(row: List<KeyDef>, inner: Float, gap: Float): List<Float> {
        val fixed = row.map {
            when (it) {
                KeyDef.ModeToggle -> dp(KeyboardMetrics.MODE_TOGGLE_WIDTH_DP)
                KeyDef.EmojiToggle -> dp(KeyboardMetrics.EMOJI_TOGGLE_WIDTH_DP)
                KeyDef.LanguageToggle -> dp(KeyboardMetrics.LANGUAGE_TOGGLE_WIDTH_DP)
                KeyDef.Return -> dp(KeyboardMetrics.RETURN_KEY_WIDTH_DP)
                KeyDef.SymbolToggle -> dp(KeyboardMetrics.SYMBOL_TOGGLE_WIDTH_DP)
                else -> 0f
            }
        }
        // Space takes what the fixed keys and gaps leave, but never less than SPACE_MIN_WIDTH_DP.
        val space = (inner - fixed.sum() - gap * (row.size - 1)).coerceAtLeast(dp(KeyboardMetrics.SPACE_MIN_WIDTH_DP))
        return fixed.mapIndexed { index, width -> if (row[index] == KeyDef.Space) space else width }
    }

    /**
     * The pad has a side column on each edge, three digit columns between them and four rows; the
     * cell width is what remains after the side columns and four gaps, split by three.
     */
    private fun layoutNineKeyPad(area: RectF) {
        val side = dp(3f)
        val gap = dp(KeyboardMetrics.KEY_GAP_DP)
        val sideWidth = dp(KeyboardMetrics.NINE_KEY_SIDE_WIDTH_DP)
        val centerLeft = side + sideWidth + gap
        val rightLeft = area.width() - side - sideWidth
        val cell = (rightLeft - gap - centerLeft - gap * 2) / 3
        val (tops, rowHeight) = rowTops(area, 4)
        // Digit i goes to column i % 3 and row i / 3; for example, index 4 is the centre cell.
        LayoutCatalog.nineKeyDigits.forEachIndexed { index, digit ->
            val left = centerLeft + (index % 3) * (cell + gap)
            val top = tops[index / 3]
            addKey(RectF(left, top, left + cell, top + rowHeight), KeyDef.Digit(digit), KeyLayout.NINE_KEY)
        }
        // The punctuation column shares the height of the three digit rows.
        val punctuation = LayoutCatalog.nineKeyPunctuation(state.layoutMode)
        val columnGap = dp(KeyboardMetrics.ROW_GAP_DP)
        val columnHeight = tops[2] + rowHeight - tops[0]
        // For example, a 148 px column with 4 items and an 8 px gap gives 31 px cells.
        val cellHeight = (columnHeight - columnGap * (punctuation.size - 1)) / punctuation.size
        punctuation.forEachIndexed { index, item ->
            val top = tops[0] + index * (cellHeight + columnGap)
            // These are plain regions, not keys, so a tap fires NineKeyPunctuation with the index.
            // The intent only styles them like character keys.
            regions += Region(
                RectF(side, top, side + sideWidth, top + cellHeight), Target.NineKeyPunctuation(index), Look.KEY, item,
                intent = KeyIntent(KeyRole.CHARACTER, "", KeyLayout.NINE_KEY, page(), item), textSizeSp = 17f,
            )
        }
        // The right column holds delete, clear and pinyin cycle in the three digit rows.
        listOf(KeyDef.Delete, KeyDef.Clear, KeyDef.PinyinCycle).forEachIndexed { index, key ->
            addKey(RectF(rightLeft, tops[index], rightLeft + sideWidth, tops[index] + rowHeight), key, KeyLayout.NINE_KEY)
        }
        val bottom = tops[3]
        val spaceSide = dp(KeyboardMetrics.NINE_KEY_SPACE_SIDE_WIDTH_DP)
        val emojiLeft = centerLeft
        val languageLeft = rightLeft - gap - spaceSide
        // Bottom row: mode toggle under the punctuation, emoji and language toggles flanking
        // space, and return under the right column.
        listOf(
            KeyDef.ModeToggle to RectF(side, bottom, side + sideWidth, bottom + rowHeight),
            KeyDef.EmojiToggle to RectF(emojiLeft, bottom, emojiLeft + spaceSide, bottom + rowHeight),
            KeyDef.Space to RectF(emojiLeft + spaceSide + gap, bottom, languageLeft - gap, bottom + rowHeight),
            KeyDef.LanguageToggle to RectF(languageLeft, bottom, languageLeft + spaceSide, bottom + rowHeight),
            KeyDef.Return to RectF(rightLeft, bottom, rightLeft + sideWidth, bottom + rowHeight),
        ).forEach { (key, rect) -> addKey(rect, key, KeyLayout.NINE_KEY) }
    }

    /**
     * A 40 dp strip at the bottom holds the buttons and tabs, and the grid fills the rest.
     */
    private fun layoutEmojiPanel(area: RectF) {
        val stripHeight = dp(40f)
        val strip = RectF(area.left, area.bottom - stripHeight, area.right, area.bottom)
        emojiGrid = RectF(area.left + dp(4f), area.top, area.right - dp(4f), strip.top - dp(4f))
        val categories = emojiCategories
        val categoryIndex = state.emojiCategoryIndex.coerceIn(0, categories.size - 1)
        if (emojiScrollCategory != categoryIndex) {
            emojiScroll = 0f
            emojiScrollCategory = categoryIndex
        }
        // At least one column. For example, a 360 dp grid gives 8 columns about 45 dp wide.
        val columns = (emojiGrid.width() / dp(EMOJI_CELL_DP)).toInt().coerceAtLeast(1)
        val cellWidth = emojiGrid.width() / columns
        val cellHeight = dp(EMOJI_CELL_DP)
        val emoji = categories[categoryIndex]
        // Rows round up; 50 emoji in 8 columns make 7 rows.
        emojiContentHeight = ((emoji.size + columns - 1) / columns) * cellHeight
        // Scrolling is limited to the content beyond the visible grid, and to 0 when everything
        // fits.
        emojiScroll = emojiScroll.coerceIn(0f, (emojiContentHeight - emojiGrid.height()).coerceAtLeast(0f))
        emoji.forEachIndexed { index, item ->
            val left = emojiGrid.left + (index % columns) * cellWidth
            // Rows outside the grid still get regions; onDraw clips them and visibleAt keeps them
            // from being hit.
            val top = emojiGrid.top + (index / columns) * cellHeight - emojiScroll
            regions += Region(
                RectF(left, top, left + cellWidth, top + cellHeight), Target.Emoji(item), Look.EMOJI, item,
                textSizeSp = 26f,
            )
        }
        val buttonWidth = dp(52f)
        val abc = if (state.language == InputLanguage.CHINESE) "中" else "ABC"
        regions += Region(
            RectF(dp(4f), strip.top + dp(3f), dp(4f) + buttonWidth, strip.bottom - dp(3f)), Target.EmojiClose,
            Look.PANEL_BUTTON, abc, textSizeSp = 15f,
        )
        // With an empty label, drawRegion draws the delete icon for this target instead.
        regions += Region(
            RectF(strip.right - dp(4f) - buttonWidth, strip.top + dp(3f), strip.right - dp(4f), strip.bottom - dp(3f)),
            Target.EmojiBackspace, Look.PANEL_BUTTON, "", intent = KeyIntent(KeyRole.DELETE),
        )
        val tabsLeft = dp(8f) + buttonWidth
        // The tabs share the width between the two buttons evenly.
        val tabWidth = (strip.right - dp(8f) - buttonWidth - tabsLeft) / categories.size
        categories.forEachIndexed { index, category ->
            val left = tabsLeft + index * tabWidth
            regions += Region(
                RectF(left, strip.top + dp(3f), left + tabWidth, strip.bottom - dp(3f)), Target.EmojiCategory(index),
                Look.TAB, category.first(), selected = index == categoryIndex, textSizeSp = 18f,
            )
        }
    }

    private fun layoutSettingsSheet(area: RectF) {
        val left = area.left + dp(8f)
        val right = area.right - dp(8f)
        var y = area.top
        regions += Region(RectF(left, y, left + dp(72f), y + dp(32f)), Target.SettingsBack, Look.PANEL_BUTTON, "‹ 返回")
        // The title spans the row over the back button but has no target, so taps there still
        // reach the back button.
        regions += Region(RectF(left, y, right, y + dp(32f)), null, Look.TITLE, "键盘设置", textSizeSp = 16f)
        y += dp(40f)
        regions += Region(RectF(left, y, right, y + dp(20f)), null, Look.TITLE, "中文键盘布局", textSizeSp = 13f)
        y += dp(24f)
        val half = (right - left - dp(8f)) / 2
        // Each layout gets a half-width button, side by side with an 8 dp gap.
        ChineseLayout.entries.forEachIndexed { index, layout ->
            val x = left + index * (half + dp(8f))
            regions += Region(
                RectF(x, y, x + half, y + dp(48f)), Target.Layout(layout), Look.PANEL_BUTTON, layoutLabel(layout),
                selected = layout == state.chineseLayout, textSizeSp = 16f,
            )
        }
        y += dp(58f)
        // Clamped so the last buttons don't run below the area.
        val bottom = minOf(y + dp(44f), area.bottom)
        regions += Region(RectF(left, y, left + half, bottom), Target.Greeting, Look.PANEL_BUTTON, "开场白")
        regions += Region(RectF(right - half, y, right, bottom), Target.Collapse, Look.PANEL_BUTTON, "收起键盘")
    }

    private fun addKey(rect: RectF, key: KeyDef, layout: KeyLayout) {
        // A disabled return key is drawn but gets no target, so taps on it do nothing.
        val returnDisabled = key == KeyDef.Return && !state.returnEnabled
        regions += Region(
            rect, Target.Key(key).takeUnless { returnDisabled }, Look.KEY, keyLabel(key), keySublabel(key),
            keyIntent(key, layout), textSizeSp = keyTextSize(key),
        )
    }

    // ---- Key vocabulary ----------------------------------------------------------------------

    private fun page(): KeyPage = when (state.layoutMode) {
        LayoutMode.LETTERS -> KeyPage.LETTERS
        LayoutMode.NUMBERS -> KeyPage.NUMBERS
        LayoutMode.SYMBOLS -> KeyPage.SYMBOLS
    }

    /**
     * Builds the lookup key KeyboardThemeResolver uses to pick the key's appearance.
     */
    private fun keyIntent(key: KeyDef, layout: KeyLayout): KeyIntent {
        val page = page()
        return when (key) {
            is KeyDef.Character -> KeyIntent(KeyRole.CHARACTER, key.value, layout, page, key.value)
            is KeyDef.Digit -> KeyIntent(KeyRole.CHARACTER, key.value, layout, page, key.value)
            // Shift counts as ACTIVE for every state except LOWER.
            KeyDef.Shift -> KeyIntent(
                KeyRole.SHIFT, layout = layout, page = page,
                state = if (state.shiftState == ShiftState.LOWER) KeyState.NORMAL else KeyState.ACTIVE,
            )
            KeyDef.Delete -> KeyIntent(KeyRole.DELETE, layout = layout, page = page)
            KeyDef.SymbolToggle -> KeyIntent(KeyRole.SYMBOL_TOGGLE, layout = layout, page = page)
            KeyDef.Space -> KeyIntent(KeyRole.SPACE, layout = layout, page = page)
            // DISABLED takes precedence over prominent; the value names the action for the theme.
            KeyDef.Return -> KeyIntent(
                KeyRole.RETURN_KEY, layout = layout, page = page, value = returnValue(state.returnLabel),
                state = when {
                    !state.returnEnabled -> KeyState.DISABLED
                    state.returnProminent -> KeyState.ACTIVE
                    else -> KeyState.NORMAL
                },
            )
            KeyDef.LanguageToggle -> KeyIntent(KeyRole.LANGUAGE_TOGGLE, layout = layout, page = page)
            KeyDef.ModeToggle -> KeyIntent(KeyRole.MODE_TOGGLE, layout = layout, page = page)
            KeyDef.EmojiToggle -> KeyIntent(KeyRole.EMOJI_TOGGLE, layout = layout, page = page)
            // Both utility keys share one role and are told apart by value.
            KeyDef.PinyinCycle -> KeyIntent(KeyRole.UTILITY_ACTION, layout = layout, page = page, value = "t9PinyinCycle")
            KeyDef.Clear -> KeyIntent(KeyRole.UTILITY_ACTION, layout = layout, page = page, value = "t9Clear")
        }
    }

    /** The theme names return keys by what they do; the state carries only the label. */
    private fun returnValue(label: String): String = when (label) {
        "确定" -> "confirm"
        "发送" -> "send"
        "搜索" -> "search"
        "前往" -> "go"
        "下一步" -> "next"
        "完成" -> "done"
        else -> "lineBreak"
    }

    /**
     * Letters are uppercased only on the LETTERS page when the shift state uses uppercase. A digit
     * with no letters in nineKeyLetters shows the 分词 label.
     */
    private fun keyLabel(key: KeyDef): String = when (key) {
        is KeyDef.Character ->
            if (state.layoutMode == LayoutMode.LETTERS && state.shiftState.usesUppercase) key.value.uppercase() else key.value
        is KeyDef.Digit -> LayoutCatalog.nineKeyLetters[key.value] ?: "分词"
        KeyDef.Shift, KeyDef.Delete, KeyDef.EmojiToggle -> ""
        KeyDef.SymbolToggle -> if (state.layoutMode == LayoutMode.SYMBOLS) "123" else "#+="
        KeyDef.Space -> if (state.language == InputLanguage.CHINESE) "空格" else "space"
        KeyDef.Return -> state.returnLabel
        KeyDef.LanguageToggle -> if (state.language == InputLanguage.CHINESE) "中" else "英"
        // Off the letters page it names the letters page to return to, and on it, 123.
        KeyDef.ModeToggle -> when {
            state.layoutMode != LayoutMode.LETTERS -> if (state.language == InputLanguage.CHINESE) "拼音" else "ABC"
            else -> "123"
        }
        KeyDef.PinyinCycle -> "选拼音"
        KeyDef.Clear -> "重输"
    }

    private fun keySublabel(key: KeyDef): String? = (key as? KeyDef.Digit)?.value

    /**
     * Characters whose first char is a letter are 2 sp larger than the theme's character size.
     */
    private fun keyTextSize(key: KeyDef): Float = when (key) {
        is KeyDef.Character -> if (key.value.first().isLetter()) theme.palette.characterTextSize + 2f else theme.palette.characterTextSize
        is KeyDef.Digit -> 17f
        KeyDef.Return, KeyDef.Space, KeyDef.PinyinCycle, KeyDef.Clear -> 14f
        else -> 15f
    }

    private fun modeLabel(mode: AssistantMode): String = when (mode) {
        AssistantMode.KEYBOARD -> "键盘"
        AssistantMode.REPLY -> "回复"
        AssistantMode.POLISH -> "润色"
        AssistantMode.ANALYSIS -> "分析"
    }

    private fun layoutLabel(layout: ChineseLayout): String = when (layout) {
        ChineseLayout.QWERTY -> "26键"
        ChineseLayout.NINE_KEY -> "9键"
    }

    private fun loadCharacterTypeface(): Typeface {
        val palette = theme.palette
        // The font resource is looked up by name; a missing name, missing resource or load failure
        // falls back to the family, then to Typeface.DEFAULT.
        val fontId = palette.characterFontResource?.let { resources.getIdentifier(it, "font", context.packageName) } ?: 0
        val base = when {
            fontId != 0 -> runCatching { resources.getFont(fontId) }.getOrNull()
            palette.characterFontFamily != null -> Typeface.create(palette.characterFontFamily, Typeface.NORMAL)
            else -> null
        } ?: Typeface.DEFAULT
        // Forced bold uses weight 700, otherwise the palette's weight, always upright.
        return Typeface.create(base, if (palette.forcesBoldTypography) 700 else palette.characterFontWeight, false)
    }

    // ---- Drawing -----------------------------------------------------------------------------

    override fun onDraw(canvas: Canvas) {
        // Paint order is background, settings panel, clipped emoji, mode track, the other regions,
        // then the key preview on top.
        if (regionsDirty) layoutRegions()
        drawBackground(canvas)
        val palette = theme.palette
        if (state.keyboardSettingsVisible) {
            // The back button is present whenever settings are shown, because settings come first
            // in layoutRegions.
            val sheet = RectF(dp(4f), regions.first { it.target == Target.SettingsBack }.rect.top - dp(4f),
                width - dp(4f), height - dp(KeyboardMetrics.BOTTOM_INSET_DP) + dp(4f))
            fillPaint.color = color(palette.panel)
            canvas.drawRoundRect(sheet, dp(10f), dp(10f), fillPaint)
        }
        if (state.emojiPanelVisible && !state.keyboardSettingsVisible) {
            canvas.save()
            canvas.clipRect(emojiGrid)
            regions.filter { it.look == Look.EMOJI }.forEach { drawRegion(canvas, it) }
            canvas.restore()
        }
        if (showInputAccessory) drawPill(canvas, modeTrack, color(palette.modeButton))
        regions.filter { it.look != Look.EMOJI }.forEach { drawRegion(canvas, it) }
        // The preview appears only for character keys, and only while labels are shown.
        pressed?.takeIf { !state.keyLabelsHidden && (it.target as? Target.Key)?.key is KeyDef.Character }
            ?.let { drawKeyPreview(canvas, it) }
    }

    private fun drawBackground(canvas: Canvas) {
        val background = theme.palette.background
        val colors = background.colors.map { color(it) }
        // A gradient needs at least two colours; otherwise the first colour fills the view flat.
        fillPaint.shader = if (background is KeyboardThemeBackground.Gradient && colors.size > 1) {
            val w = width.toFloat()
            val h = height.toFloat()
            val (x0, y0, x1, y1) = when (background.direction) {
                GradientDirection.TOP_TO_BOTTOM -> listOf(0f, 0f, 0f, h)
                GradientDirection.BOTTOM_LEADING_TO_TOP_TRAILING -> listOf(0f, h, w, 0f)
                GradientDirection.LEFT_TO_RIGHT -> listOf(0f, 0f, w, 0f)
            }
            LinearGradient(x0, y0, x1, y1, colors.toIntArray(), null, Shader.TileMode.CLAMP)
        } else {
            null
        }
        fillPaint.color = colors.first()
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), fillPaint)
        // fillPaint is shared, so the shader is removed before any other drawing.
        fillPaint.shader = null
    }

    private fun drawRegion(canvas: Canvas, region: Region) {
        val palette = theme.palette
        val isPressed = pressed === region
        when (region.look) {
            Look.KEY -> drawKey(canvas, region, isPressed)
            // Unselected segments draw no pill of their own; the track behind them shows through.
            Look.MODE -> {
                val background = when {
                    isPressed -> palette.keyPressed
                    region.selected -> palette.switcherSelectedColor ?: palette.modeButton
                    else -> palette.modeButton
                }
                if (region.selected || isPressed) drawPill(canvas, region.rect, color(background))
                if (region.selected) {
                    val text = readable(color(palette.languageSwitcherTextColor ?: palette.primaryText), color(background))
                    drawLabel(canvas, region, text, Typeface.DEFAULT_BOLD)
                } else {
                    // Unselected labels are drawn at 70 % of their alpha.
                    drawLabel(canvas, region, withAlpha(readable(color(palette.primaryText), color(background)), 0.7f), Typeface.DEFAULT)
                }
            }
            Look.CANDIDATE -> {
                if (region.selected || isPressed) {
                    val background = if (isPressed) palette.keyPressed else palette.currentCandidateBackground
                    drawPill(canvas, region.rect, color(background), dp(8f))
                }
                val text = if (region.selected) palette.currentCandidateText else palette.primaryText
                drawLabel(canvas, region, color(text), Typeface.DEFAULT)
            }
            Look.CHIP -> {
                drawPill(canvas, region.rect, color(if (isPressed) palette.keyPressed else palette.panel))
                drawLabel(canvas, region, color(palette.secondaryText), Typeface.DEFAULT)
            }
            Look.SYLLABLE -> {
                if (region.selected || isPressed) {
                    drawPill(canvas, region.rect, color(if (isPressed) palette.keyPressed else palette.highlight), dp(6f))
                }
                val text = if (region.selected) palette.highlightText else palette.primaryText
                drawLabel(canvas, region, color(text), Typeface.DEFAULT)
            }
            Look.ARROW -> {
                val text = if (region.target == null) palette.placeholderText else palette.primaryText
                val alpha = if (region.target == null) 0.35f else 1f
                drawLabel(canvas, region, withAlpha(color(text), alpha), Typeface.DEFAULT)
            }
            Look.EMOJI -> {
                if (isPressed) drawPill(canvas, region.rect, color(palette.keyPressed), dp(8f))
                drawLabel(canvas, region, color(palette.primaryText), Typeface.DEFAULT)
            }
            Look.TAB -> {
                if (region.selected || isPressed) {
                    drawPill(canvas, region.rect, color(if (isPressed) palette.keyPressed else palette.panel), dp(8f))
                }
                drawLabel(canvas, region, color(palette.primaryText), Typeface.DEFAULT)
            }
            // Selected panel buttons get a soft accent fill, a 1.5 dp accent outline and a bold
            // label.
            Look.PANEL_BUTTON -> {
                val background = when {
                    isPressed -> palette.keyPressed
                    region.selected -> palette.accentSoft
                    else -> palette.utilityKey
                }
                drawPill(canvas, region.rect, color(background), dp(8f))
                if (region.selected) {
                    strokePaint.color = color(palette.accent)
                    strokePaint.strokeWidth = dp(1.5f)
                    strokePaint.pathEffect = null
                    canvas.drawRoundRect(region.rect, dp(8f), dp(8f), strokePaint)
                }
                if (region.target == Target.EmojiBackspace) {
                    drawDeleteIcon(canvas, region.rect, color(palette.utilityText ?: palette.primaryText))
                } else {
                    drawLabel(canvas, region, color(palette.primaryText), if (region.selected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT)
                }
            }
            Look.TITLE -> {
                // Only the size tells the sheet title from the section heading.
                val text = if (region.textSizeSp >= 16f) palette.primaryText else palette.secondaryText
                drawLabel(canvas, region, color(text), Typeface.DEFAULT_BOLD)
            }
        }
    }

    /**
     * The default radius of half the height makes a full capsule.
     */
    private fun drawPill(canvas: Canvas, rect: RectF, color: Int, radius: Float = rect.height() / 2) {
        fillPaint.color = color
        canvas.drawRoundRect(rect, radius, radius, fillPaint)
    }

    /** A label keeps its colour unless it would vanish on its fill; then black or white. */
    private fun readable(text: Int, background: Int): Int {
        val opaque = ColorUtils.setAlphaComponent(background, 255)
        // Both colours are made opaque before comparing. Below contrast 2.0, a background of
        // luminance 0.8 gets black text and one of 0.3 gets white.
        if (ColorUtils.calculateContrast(ColorUtils.setAlphaComponent(text, 255), opaque) >= MIN_LABEL_CONTRAST) return text
        return if (ColorUtils.calculateLuminance(opaque) > 0.5) Color.BLACK else Color.WHITE
    }

    /**
     * Scales the existing alpha; 255 at 0.7 gives 178.
     */
    private fun withAlpha(color: Int, alpha: Float): Int =
        Color.argb((Color.alpha(color) * alpha).toInt(), Color.red(color), Color.green(color), Color.blue(color))

    /**
     * centerY defaults to the region's centre; offsetY shifts the label from there.
     */
    private fun drawLabel(
        canvas: Canvas,
        region: Region,
        color: Int,
        typeface: Typeface,
        offsetY: Float = 0f,
        centerY: Float = region.rect.centerY(),
    ) {
        if (region.label.isEmpty()) return
        textPaint.color = color
        textPaint.typeface = typeface
        textPaint.textSize = sp(region.textSizeSp)
        val room = region.rect.width() - dp(4f)
        // A label too wide for its key shrinks first (to 70 %), and only then loses its end.
        val natural = textPaint.measureText(region.label)
        if (natural > room) textPaint.textSize *= maxOf(room / natural, 0.7f)
        val label = TextUtils.ellipsize(region.label, textPaint, room, TextUtils.TruncateAt.END)
        val metrics = textPaint.fontMetrics
        // Centres the glyphs on centerY; with ascent −30 and descent 8 the baseline sits 11 px
        // below it.
        val baseline = centerY - (metrics.ascent + metrics.descent) / 2 + offsetY
        canvas.drawText(label, 0, label.length, region.rect.centerX(), baseline, textPaint)
    }

    private fun keyShape(rect: RectF, radius: Float): Path = Path().apply {
        if (theme.palette.usesPixelSteppedKeys) {
            // Two square steps at each corner instead of an arc.
            val step = (radius / 2).coerceAtLeast(dp(2f))
            val l = rect.left
            val t = rect.top
            val r = rect.right
            val b = rect.bottom
            moveTo(l + step * 2, t)
            lineTo(r - step * 2, t); lineTo(r - step * 2, t + step); lineTo(r - step, t + step)
            lineTo(r - step, t + step * 2); lineTo(r, t + step * 2)
            lineTo(r, b - step * 2); lineTo(r - step, b - step * 2); lineTo(r - step, b - step)
            lineTo(r - step * 2, b - step); lineTo(r - step * 2, b)
            lineTo(l + step * 2, b); lineTo(l + step * 2, b - step); lineTo(l + step, b - step)
            lineTo(l + step, b - step * 2); lineTo(l, b - step * 2)
            lineTo(l, t + step * 2); lineTo(l + step, t + step * 2); lineTo(l + step, t + step)
            lineTo(l + step * 2, t + step); close()
        } else {
            addRoundRect(rect, radius, radius, Path.Direction.CW)
        }
    }

    /**
     * Layers are drawn in this order: shadow, fill, sheen, background decorations, border,
     * selection border, inset surface, overlay decorations, secondary label, then the icon or
     * label.
     */
    private fun drawKey(canvas: Canvas, region: Region, isPressed: Boolean) {
        val palette = theme.palette
        val depth = palette.keyDepthStyle
        val intent = region.intent ?: return
        val look: ResolvedKeyAppearance = KeyboardThemeResolver.resolve(theme, intent)
        val rect = region.rect
        // A corner radius from the resolved look overrides the theme's depth style.
        val radius = dp(look.cornerRadius ?: depth.cornerRadius)
        val shape = keyShape(rect, radius)
        // The shadow is the same shape, shifted down by shadowOffsetY and drawn in translucent
        // black.
        if (depth.shadowOpacity > 0f) {
            canvas.save()
            canvas.translate(0f, dp(depth.shadowOffsetY))
            fillPaint.color = Color.argb((depth.shadowOpacity * 255).toInt(), 0, 0, 0)
            canvas.drawPath(shape, fillPaint)
            canvas.restore()
        }
        // Alternate character keys may use their own pressed fill and, when pressed, an extra
        // selection border.
        val alternate = intent.role == KeyRole.CHARACTER && intent.character in palette.alternateCharacterKeys
        val pressedFill = if (alternate) palette.plainTextKeyPressedSurface ?: palette.keyPressed else palette.keyPressed
        fillPaint.color = color(if (isPressed) pressedFill else look.background)
        canvas.drawPath(shape, fillPaint)
        val glass = palette.characterKeyStyleGlass && intent.role == KeyRole.CHARACTER
        // Glass character keys get a top highlight of at least 0.25.
        val highlight = if (glass) maxOf(depth.topHighlightAlpha, 0.25f) else depth.topHighlightAlpha
        if (highlight > 0f || depth.bottomShadeAlpha > 0f) {
            // White at the top fades to clear at half height, then to black at the bottom, at the
            // depth's alphas.
            fillPaint.shader = LinearGradient(
                0f, rect.top, 0f, rect.bottom,
                intArrayOf(Color.argb((highlight * 255).toInt(), 255, 255, 255), Color.TRANSPARENT,
                    Color.argb((depth.bottomShadeAlpha * 255).toInt(), 0, 0, 0)),
                floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP,
            )
            canvas.drawPath(shape, fillPaint)
            fillPaint.shader = null
        }
        look.decorations.filter { it.placement == DecorationPlacement.BACKGROUND }.forEach { drawDecoration(canvas, it, rect) }
        look.border?.let { border ->
            strokePaint.color = withAlpha(color(border), depth.borderAlpha)
            strokePaint.strokeWidth = dp(depth.borderWidth)
            strokePaint.pathEffect = look.borderBreakStyle?.let { breaks ->
                val length = PathMeasure(shape, true).length
                val gap = dp(breaks.gapLength)
                val count = breaks.gapCount.coerceAtLeast(1)
                // The perimeter is split into gapCount dashes, each followed by a gap; a 200 px
                // outline, 4 gaps and a 10 px gap give 40 px dashes.
                DashPathEffect(floatArrayOf(length / count - gap, gap), 0f)
            }
            canvas.drawPath(shape, strokePaint)
            // strokePaint is shared, so the dash effect is removed straight away.
            strokePaint.pathEffect = null
        }
        if (isPressed && alternate) {
            palette.plainTextSelectionBorder?.let {
                strokePaint.color = color(it)
                strokePaint.strokeWidth = dp(2f)
                canvas.drawPath(shape, strokePaint)
            }
        }
        look.insetSurfaceStyle?.let { inset ->
            val inner = RectF(rect).apply { inset(dp(inset.horizontalInset), dp(inset.verticalInset)) }
            val innerRadius = dp(inset.cornerRadius)
            fillPaint.color = color(inset.background)
            canvas.drawRoundRect(inner, innerRadius, innerRadius, fillPaint)
            inset.border?.let {
                strokePaint.color = color(it)
                strokePaint.strokeWidth = dp(inset.borderWidth)
                canvas.drawRoundRect(inner, innerRadius, innerRadius, strokePaint)
            }
        }
        val overlays = look.decorations.filter { it.placement != DecorationPlacement.BACKGROUND }
        overlays.forEach { drawDecoration(canvas, it, rect) }
        look.secondaryLabel?.let { secondary ->
            textPaint.color = color(secondary.color)
            textPaint.typeface = Typeface.DEFAULT
            textPaint.textSize = sp(secondary.textSize)
            canvas.drawText(secondary.text, rect.centerX(), rect.top + dp(secondary.topInset) - textPaint.fontMetrics.ascent, textPaint)
        }
        // Any of these flags hides the icon or main label, but what is already painted, such as
        // the secondary label, stays.
        if (state.keyLabelsHidden || look.contentHidden || overlays.any { it.hidesContent } ||
            look.decorations.any { it.hidesContent }) return
        // Contrast is checked against the inset surface when there is one, since the label sits on
        // it.
        val foreground = readable(color(look.foreground), color(look.insetSurfaceStyle?.background ?: look.background))
        when ((region.target as? Target.Key)?.key) {
            KeyDef.Shift -> drawShiftIcon(canvas, rect, foreground)
            KeyDef.Delete -> drawDeleteIcon(canvas, rect, foreground)
            KeyDef.EmojiToggle -> drawEmojiIcon(canvas, rect, foreground)
            is KeyDef.Digit -> {
                val sublabel = region.sublabel.orEmpty()
                textPaint.color = withAlpha(foreground, 0.6f)
                textPaint.typeface = Typeface.DEFAULT
                textPaint.textSize = sp(11f)
                canvas.drawText(sublabel, rect.centerX(), rect.top + dp(4f) - textPaint.fontMetrics.ascent, textPaint)
                drawLabel(canvas, region, foreground, characterTypeface, dp(look.labelOffsetY) + dp(5f))
            }
            else -> {
                val typeface = when {
                    intent.role == KeyRole.CHARACTER -> characterTypeface
                    palette.forcesBoldTypography -> Typeface.DEFAULT_BOLD
                    else -> Typeface.DEFAULT
                }
                drawLabel(canvas, region, foreground, typeface, dp(look.labelOffsetY))
            }
        }
    }

    private fun drawDecoration(canvas: Canvas, decoration: KeyboardThemeDecoration, key: RectF) {
        // In dark mode the dark asset is used when there is one, else the normal asset.
        val name = if (darkMode) decoration.darkAssetName ?: decoration.assetName else decoration.assetName
        val drawable = drawableCache.getOrPut(name) {
            val id = resources.getIdentifier(name, "drawable", context.packageName)
            if (id == 0) null else context.getDrawable(id)?.mutate()
        } ?: return
        val insets = decoration.contentInsets
        val box = RectF(key.left + dp(insets.leading), key.top + dp(insets.top), key.right - dp(insets.trailing), key.bottom - dp(insets.bottom))
        // Background decorations fill the inset box. Others take their own width and height, or
        // the box's, and align by placement.
        val target = if (decoration.placement == DecorationPlacement.BACKGROUND) {
            box
        } else {
            val w = if (decoration.width > 0f) dp(decoration.width) else box.width()
            val h = if (decoration.height > 0f) dp(decoration.height) else box.height()
            val left = when (decoration.placement) {
                DecorationPlacement.LEADING, DecorationPlacement.TOP_LEADING -> box.left
                DecorationPlacement.TRAILING, DecorationPlacement.TOP_TRAILING -> box.right - w
                else -> box.centerX() - w / 2
            }
            val top = when (decoration.placement) {
                DecorationPlacement.TOP_LEADING, DecorationPlacement.TOP_TRAILING -> box.top
                else -> box.centerY() - h / 2
            }
            RectF(left, top, left + w, top + h)
        }
        target.offset(dp(decoration.offsetX), dp(decoration.offsetY))
        // SRC_IN keeps the image's alpha and replaces its colour. A null tint clears a filter left
        // on the cached drawable.
        drawable.colorFilter = decoration.tint?.let { PorterDuffColorFilter(color(it), PorterDuff.Mode.SRC_IN) }
        val stretch = decoration.stretchInsets
        val bitmap = (drawable as? BitmapDrawable)?.bitmap
        // Nine-slice drawing needs both stretch insets and a bitmap; other drawables are drawn
        // whole.
        if (stretch != null && bitmap != null) {
            drawStretched(canvas, bitmap, target, stretch.top, stretch.leading, stretch.bottom, stretch.trailing, drawable.paint)
            return
        }
        val bounds = if (decoration.contentMode == DecorationContentMode.ASPECT_FIT &&
            drawable.intrinsicWidth > 0 && drawable.intrinsicHeight > 0
        ) {
            // For example, a 100×40 target and a 50×50 image give a scale of 0.8, a 40×40 image
            // centred in the target.
            val scale = minOf(target.width() / drawable.intrinsicWidth, target.height() / drawable.intrinsicHeight)
            val w = drawable.intrinsicWidth * scale
            val h = drawable.intrinsicHeight * scale
            RectF(target.centerX() - w / 2, target.centerY() - h / 2, target.centerX() + w / 2, target.centerY() + h / 2)
        } else {
            target
        }
        val rounded = Rect()
        bounds.round(rounded)
        drawable.bounds = rounded
        drawable.draw(canvas)
    }

    /** Nine-slice: the insets (in the image's points) keep the corners, the middle stretches. */
    private fun drawStretched(
        canvas: Canvas,
        bitmap: Bitmap,
        target: RectF,
        top: Float,
        leading: Float,
        bottom: Float,
        trailing: Float,
        paint: Paint,
    ) {
        val bw = bitmap.width.toFloat()
        val bh = bitmap.height.toFloat()
        // Converts the insets from points to bitmap pixels; a 480 dpi bitmap gives 3, so a 4 point
        // inset is 12 px.
        val scale = bitmap.density.takeIf { it > 0 }?.let { it / 160f } ?: 1f
        // Caps wider than the image leave a one-pixel middle to stretch.
        val sx = floatArrayOf(0f, minOf(leading * scale, bw / 2 - 1), maxOf(bw - trailing * scale, bw / 2), bw)
        val sy = floatArrayOf(0f, minOf(top * scale, bh / 2 - 1), maxOf(bh - bottom * scale, bh / 2), bh)
        // Destination caps are in dp, each at most half the target, so small targets keep
        // symmetric corners.
        val dx = floatArrayOf(
            target.left, target.left + minOf(dp(leading), target.width() / 2),
            target.right - minOf(dp(trailing), target.width() / 2), target.right,
        )
        val dy = floatArrayOf(
            target.top, target.top + minOf(dp(top), target.height() / 2),
            target.bottom - minOf(dp(bottom), target.height() / 2), target.bottom,
        )
        for (row in 0..2) for (column in 0..2) {
            val source = Rect(sx[column].toInt(), sy[row].toInt(), sx[column + 1].toInt(), sy[row + 1].toInt())
            // A slice that is empty after rounding is skipped.
            if (source.isEmpty) continue
            canvas.drawBitmap(bitmap, source, RectF(dx[column], dy[row], dx[column + 1], dy[row + 1]), paint)
        }
    }

    private fun drawKeyPreview(canvas: Canvas, region: Region) {
        val palette = theme.palette
        val rect = region.rect
        val w = rect.width() * 1.4f
        val h = rect.height() * 1.25f
        val bottom = rect.top - dp(4f)
        // 1.4× wide and 1.25× tall, 4 dp above the key. Near the top the bubble is pinned to y 0
        // at full height.
        val preview = RectF(rect.centerX() - w / 2, (bottom - h).coerceAtLeast(0f), rect.centerX() + w / 2, bottom.coerceAtLeast(h))
        fillPaint.color = Color.argb(60, 0, 0, 0)
        canvas.drawRoundRect(RectF(preview).apply { offset(0f, dp(1f)) }, dp(8f), dp(8f), fillPaint)
        fillPaint.color = color(palette.keyPreview)
        canvas.drawRoundRect(preview, dp(8f), dp(8f), fillPaint)
        // A throwaway region used only to lay the enlarged label into the bubble.
        val bubble = Region(preview, null, Look.KEY, region.label, textSizeSp = region.textSizeSp * 1.4f)
        drawLabel(canvas, bubble, color(palette.primaryText), characterTypeface)
    }

    private fun drawShiftIcon(canvas: Canvas, rect: RectF, color: Int) {
        val size = minOf(rect.width(), rect.height()) * 0.42f
        val cx = rect.centerX()
        val top = rect.centerY() - size / 2
        val path = Path().apply {
            moveTo(cx, top)
            lineTo(cx + size / 2, top + size * 0.5f); lineTo(cx + size / 4, top + size * 0.5f)
            lineTo(cx + size / 4, top + size * 0.85f); lineTo(cx - size / 4, top + size * 0.85f)
            lineTo(cx - size / 4, top + size * 0.5f); lineTo(cx - size / 2, top + size * 0.5f); close()
        }
        // Outlined in LOWER, filled otherwise, with a bar underneath for CAPS_LOCKED.
        val filled = state.shiftState != ShiftState.LOWER
        val paint = if (filled) fillPaint else strokePaint
        paint.color = color
        strokePaint.strokeWidth = dp(1.5f)
        strokePaint.pathEffect = null
        strokePaint.strokeJoin = Paint.Join.ROUND
        canvas.drawPath(path, paint)
        if (state.shiftState == ShiftState.CAPS_LOCKED) {
            fillPaint.color = color
            canvas.drawRect(cx - size / 4, top + size * 0.95f, cx + size / 4, top + size * 1.05f, fillPaint)
        }
    }

    private fun drawDeleteIcon(canvas: Canvas, rect: RectF, color: Int) {
        // The height is 36 % of the key but at most 16 dp, and the width is 1.45 times the height.
        val h = minOf(rect.height() * 0.36f, dp(16f))
        val w = h * 1.45f
        val left = rect.centerX() - w / 2
        val top = rect.centerY() - h / 2
        val path = Path().apply {
            moveTo(left, rect.centerY())
            lineTo(left + h * 0.45f, top); lineTo(left + w, top); lineTo(left + w, top + h)
            lineTo(left + h * 0.45f, top + h); close()
        }
        strokePaint.color = color
        strokePaint.strokeWidth = dp(1.5f)
        strokePaint.strokeJoin = Paint.Join.ROUND
        strokePaint.pathEffect = null
        canvas.drawPath(path, strokePaint)
        val cx = left + h * 0.45f + (w - h * 0.45f) / 2
        val arm = h * 0.2f
        canvas.drawLine(cx - arm, rect.centerY() - arm, cx + arm, rect.centerY() + arm, strokePaint)
        canvas.drawLine(cx - arm, rect.centerY() + arm, cx + arm, rect.centerY() - arm, strokePaint)
    }

    private fun drawEmojiIcon(canvas: Canvas, rect: RectF, color: Int) {
        // The radius is 22 % of the key height but at most 10 dp.
        val r = minOf(rect.height() * 0.22f, dp(10f))
        val cx = rect.centerX()
        val cy = rect.centerY()
        strokePaint.color = color
        strokePaint.strokeWidth = dp(1.5f)
        strokePaint.pathEffect = null
        canvas.drawCircle(cx, cy, r, strokePaint)
        fillPaint.color = color
        canvas.drawCircle(cx - r * 0.35f, cy - r * 0.25f, r * 0.12f, fillPaint)
        canvas.drawCircle(cx + r * 0.35f, cy - r * 0.25f, r * 0.12f, fillPaint)
        canvas.drawArc(RectF(cx - r * 0.5f, cy - r * 0.3f, cx + r * 0.5f, cy + r * 0.55f), 20f, 140f, false, strokePaint)
    }

    // ---- Touch -------------------------------------------------------------------------------

    private fun hit(x: Float, y: Float): Region? {
        // Half a key gap, so a touch in the gap between two keys still finds one.
        val slack = dp(KeyboardMetrics.KEY_GAP_DP) / 2
        // Exact hits come first, and the latest matching region wins. Emoji scrolled out of the
        // grid can't be hit.
        return regions.lastOrNull { it.target != null && it.rect.contains(x, y) && visibleAt(it, y) }
            ?: regions.lastOrNull {
                it.target != null && it.look == Look.KEY &&
                    RectF(it.rect).apply { inset(-slack, -slack) }.contains(x, y)
            }
    }

    /**
     * Checks the touch y at the region's centre x against the visible grid.
     */
    private fun visibleAt(region: Region, y: Float): Boolean = region.look != Look.EMOJI || emojiGrid.contains(region.rect.centerX(), y)

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Regions may be stale after a render, so layout runs before hit-testing.
        if (regionsDirty) layoutRegions()
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> press(event, 0)
            MotionEvent.ACTION_POINTER_DOWN -> {
                // A second finger finishes the first key's tap, as fast typing needs.
                if (!spaceDragging) {
                    release(fire = true)
                    press(event, event.actionIndex)
                }
            }
            MotionEvent.ACTION_MOVE -> move(event)
            MotionEvent.ACTION_POINTER_UP -> {
                // Lifting any finger other than the tracked one does nothing.
                if (event.getPointerId(event.actionIndex) == activePointerId) release(fire = true)
            }
            MotionEvent.ACTION_UP -> release(fire = true)
            // A cancel clears the gesture without firing anything.
            MotionEvent.ACTION_CANCEL -> release(fire = false)
        }
        return true
    }

    private fun press(event: MotionEvent, pointerIndex: Int) {
        activePointerId = event.getPointerId(pointerIndex)
        downX = event.getX(pointerIndex)
        downY = event.getY(pointerIndex)
        lastX = downX
        lastY = downY
        longPressFired = false
        spaceDragging = false
        emojiScrolling = false
        val region = hit(downX, downY)
        pressed = region
        when ((region?.target as? Target.Key)?.key) {
            KeyDef.Delete -> {
                // Delete acts on the press; holding it repeats.
                listener?.onKey(KeyDef.Delete)
                // Set so release does not send Delete a second time.
                longPressFired = true
                postDelayed(deleteRepeat, DELETE_REPEAT_DELAY_MS)
            }
            KeyDef.Shift -> postDelayed(shiftLongPress, LONG_PRESS_MS)
            KeyDef.Space -> postDelayed(spaceLongPress, LONG_PRESS_MS)
            else -> Unit
        }
        invalidate()
    }

    /**
     * Reached from the long-press timer or from a sideways move; the guard keeps onSpaceLongPress
     * from firing twice.
     */
    private fun startSpaceDrag() {
        removeCallbacks(spaceLongPress)
        if (spaceDragging) return
        spaceDragging = true
        longPressFired = true
        listener?.onSpaceLongPress()
    }

    private fun move(event: MotionEvent) {
        val index = event.findPointerIndex(activePointerId).takeIf { it >= 0 } ?: return
        val x = event.getX(index)
        val y = event.getY(index)
        val region = pressed
        when {
            // Once dragging, each move reports the change since the last event.
            spaceDragging -> listener?.onSpaceDrag(x - lastX, y - lastY)
            (region?.target as? Target.Key)?.key == KeyDef.Space && kotlin.math.abs(x - downX) > touchSlop -> {
                startSpaceDrag()
                listener?.onSpaceDrag(x - downX, y - downY)
            }
            // A vertical drag beyond slop on an emoji drops the tap and scrolls instead. Moving
            // the finger up increases emojiScroll.
            emojiScrolling || (region?.look == Look.EMOJI && kotlin.math.abs(y - downY) > touchSlop) -> {
                emojiScrolling = true
                pressed = null
                emojiScroll += lastY - y
                regionsDirty = true
                invalidate()
            }
        }
        lastX = x
        lastY = y
    }

    /**
     * All timers are cancelled first. A space drag ends with onSpaceLongPressEnd instead of a tap.
     */
    private fun release(fire: Boolean) {
        removeCallbacks(deleteRepeat)
        removeCallbacks(shiftLongPress)
        removeCallbacks(spaceLongPress)
        val region = pressed
        pressed = null
        activePointerId = MotionEvent.INVALID_POINTER_ID
        if (spaceDragging) {
            spaceDragging = false
            listener?.onSpaceLongPressEnd()
        } else if (fire && !longPressFired && region?.target != null) {
            fire(region.target)
        }
        invalidate()
    }

    /**
     * Maps each target to its listener call; nothing happens when no listener is set.
     */
    private fun fire(target: Target) {
        val listener = listener ?: return
        when (target) {
            is Target.Key -> listener.onKey(target.key)
            is Target.Candidate -> listener.onCandidateTap(target.index)
            is Target.CandidatePage -> listener.onCandidatePage(target.delta)
            is Target.Mode -> listener.onModeSelect(target.mode)
            Target.Pasteboard -> listener.onPasteboardTap()
            is Target.T9Syllable -> listener.onT9SyllableTap(target.index)
            is Target.NineKeyPunctuation -> listener.onNineKeyPunctuation(target.index)
            is Target.Emoji -> listener.onEmojiTap(target.emoji)
            is Target.EmojiCategory -> listener.onEmojiCategoryTap(target.index)
            Target.EmojiBackspace -> listener.onEmojiBackspace()
            Target.EmojiClose -> listener.onEmojiClose()
            Target.SettingsBack -> listener.onKeyboardSettingsBack()
            is Target.Layout -> listener.onChineseLayoutSelect(target.layout)
            Target.Greeting -> listener.onOpenGreeting()
            Target.Collapse -> listener.onCollapseKeyboard()
        }
    }

    companion object {
        private const val EMOJI_ASSET = "emoji/emoji.txt"
        /**
         * Both the cell height and the minimum cell width.
         */
        private const val EMOJI_CELL_DP = 44f
        private const val CANDIDATE_PAGE_SIZE = 8
        private const val CANDIDATE_TEXT_SP = 18f
        /**
         * Shift and space long presses both wait LONG_PRESS_MS; delete repeats only after
         * DELETE_REPEAT_DELAY_MS.
         */
        private const val LONG_PRESS_MS = 400L
        private const val DELETE_REPEAT_DELAY_MS = 400L
        private const val DELETE_REPEAT_INTERVAL_MS = 60L
        /**
         * Below this contrast, readable switches a label to black or white.
         */
        private const val MIN_LABEL_CONTRAST = 2.0
    }
}
