/*
 * Holds the keyboard's fixed sizes in dp, with widths for special keys and gaps between rows and
 * keys. totalHeightDp combines them into the window height.
 */
package com.brarevan.swords.ime.keyboard

object KeyboardMetrics {
    const val KEY_MIN_HEIGHT_DP = 42f
    const val KEY_GAP_DP = 6f
    const val ROW_GAP_DP = 7f
    const val KEY_CORNER_RADIUS_DP = 7f
    const val BASE_HEIGHT_DP = 309f
    const val STANDARD_TOTAL_HEIGHT_DP = 289f
    const val REPLACEMENT_HEIGHT_DP = 269f
    const val TOP_INSET_DP = 8f
    const val BOTTOM_INSET_DP = 12f
    const val MODE_BAR_HEIGHT_DP = 30f
    const val CANDIDATE_BAR_HEIGHT_DP = 42f
    const val CANDIDATE_BAR_NINE_KEY_HEIGHT_DP = 68f
    const val EMOJI_TOGGLE_WIDTH_DP = 42f
    const val SYMBOL_TOGGLE_WIDTH_DP = 68f
    const val RETURN_KEY_WIDTH_DP = 68f
    const val LANGUAGE_TOGGLE_WIDTH_DP = 42f
    const val MODE_TOGGLE_WIDTH_DP = 52f
    const val SPACE_MIN_WIDTH_DP = 72f
    const val T9_PINYIN_ROW_DP = 26f
    const val NINE_KEY_SIDE_WIDTH_DP = 64f
    const val NINE_KEY_SPACE_SIDE_WIDTH_DP = 42f

    /**
     * Adds both insets to a content height that depends on the emoji panel. Hidden panel with the
     * pinyin row: 269 + 26 + 8 + 12 = 315. With the panel visible the pinyin row is ignored: 309 +
     * 8 + 12 = 329.
     */
    fun totalHeightDp(
        emojiPanelVisible: Boolean,
        t9PinyinRowVisible: Boolean,
    ): Float {
        val contentHeight = if (emojiPanelVisible) {
            BASE_HEIGHT_DP
        } else {
            REPLACEMENT_HEIGHT_DP
        }
        val pinyinHeight = if (!emojiPanelVisible && t9PinyinRowVisible) {
            T9_PINYIN_ROW_DP
        } else {
            0f
        }
        return contentHeight + pinyinHeight + TOP_INSET_DP + BOTTOM_INSET_DP
    }
}
