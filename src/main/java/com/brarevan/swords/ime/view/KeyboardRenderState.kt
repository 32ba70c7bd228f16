/*
 * Holds one immutable snapshot of everything the keyboard view draws: language, layout, shift,
 * return-key look, candidate list with offset and primary index, T9 pinyin syllables, emoji
 * category and panel visibility. Being a data class, it gets value equality and copy, so one field
 * can change while the rest carry over.
 */
package com.brarevan.swords.ime.view

import com.brarevan.swords.ime.keyboard.ChineseLayout
import com.brarevan.swords.ime.keyboard.InputLanguage
import com.brarevan.swords.ime.keyboard.LayoutMode
import com.brarevan.swords.ime.keyboard.ShiftState
import com.brarevan.swords.ime.mode.AssistantMode

/**
 * The last three parameters have defaults, so callers may omit the settings flag, mode and
 * pasteboard text.
 */
data class KeyboardRenderState(
    val language: InputLanguage,
    val layoutMode: LayoutMode,
    val shiftState: ShiftState,
    val chineseLayout: ChineseLayout,
    val emojiPanelVisible: Boolean,
    val returnLabel: String,
    val returnEnabled: Boolean,
    val returnProminent: Boolean,
    val candidates: List<String>,
    val candidateOffset: Int,
    val primaryCandidateIndex: Int,
    val t9PinyinSyllables: List<String>,
    val selectedT9PinyinSyllableIndex: Int?,
    val emojiCategoryIndex: Int,
    val keyLabelsHidden: Boolean,
    val keyboardSettingsVisible: Boolean = false,
    val mode: AssistantMode = AssistantMode.KEYBOARD,
    val pasteboardText: String? = null
) {
    companion object {
        /**
         * Starting state: Chinese QWERTY letters in lowercase, no candidates, no selected T9
         * syllable, enabled non-prominent return key, and the defaulted KEYBOARD mode with null
         * pasteboard text.
         */
        val Default = KeyboardRenderState(
            language = InputLanguage.CHINESE,
            layoutMode = LayoutMode.LETTERS,
            shiftState = ShiftState.LOWER,
            chineseLayout = ChineseLayout.QWERTY,
            emojiPanelVisible = false,
            returnLabel = "换行",
            returnEnabled = true,
            returnProminent = false,
            candidates = emptyList(),
            candidateOffset = 0,
            primaryCandidateIndex = 0,
            t9PinyinSyllables = emptyList(),
            selectedT9PinyinSyllableIndex = null,
            emojiCategoryIndex = 0,
            keyLabelsHidden = false,
            keyboardSettingsVisible = false
        )
    }
}
