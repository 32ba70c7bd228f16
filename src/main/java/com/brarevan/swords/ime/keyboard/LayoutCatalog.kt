/*
 * Builds the key rows for each layout mode and language, plus the nine-key digit, letter and
 * symbol tables. A QWERTY layout is always four rows, and the last row is the same shared action
 * row.
 */
package com.brarevan.swords.ime.keyboard

object LayoutCatalog {
    private val bottomRow = listOf(
        KeyDef.ModeToggle,
        KeyDef.EmojiToggle,
        KeyDef.Space,
        KeyDef.LanguageToggle,
        KeyDef.Return,
    )

    /**
     * Digits 1 to 9 in grid order. Only 2 to 9 have letters in nineKeyLetters, so looking up "1"
     * gives null.
     */
    val nineKeyDigits = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9")

    val nineKeyLetters = mapOf(
        "2" to "ABC",
        "3" to "DEF",
        "4" to "GHI",
        "5" to "JKL",
        "6" to "MNO",
        "7" to "PQRS",
        "8" to "TUV",
        "9" to "WXYZ",
    )

    /**
     * Three rows of six full-width and other symbols for the nine-key symbol panel.
     */
    val nineKeySymbolRows = listOf(
        listOf("，", "。", "？", "！", "、", "；"),
        listOf("：", "“", "”", "（", "）", "@"),
        listOf("#", "%", "&", "*", "€", "¥"),
    )

    /**
     * LETTERS gets full-width Chinese marks and other modes get ASCII. The fourth entry is the
     * same in both.
     */
    fun nineKeyPunctuation(mode: LayoutMode): List<String> = if (mode == LayoutMode.LETTERS) {
        listOf("，", "。", "？", "@#€")
    } else {
        listOf(",", ".", "?", "@#€")
    }

    /**
     * Each string becomes one Character key per char. The third row is wrapped by Shift in LETTERS
     * mode and by SymbolToggle otherwise, with Delete at the end of both.
     */
    fun qwertyRows(language: InputLanguage, mode: LayoutMode): List<List<KeyDef>> = when (mode) {
        LayoutMode.LETTERS -> listOf(
            "qwertyuiop".map { KeyDef.Character(it.toString()) },
            "asdfghjkl".map { KeyDef.Character(it.toString()) },
            listOf(KeyDef.Shift) + "zxcvbnm".map { KeyDef.Character(it.toString()) } + listOf(KeyDef.Delete),
            bottomRow,
        )

        LayoutMode.NUMBERS -> {
            // Chinese rows use full-width punctuation. The Chinese third row has six characters
            // and the English one has five.
            val middle = if (language == InputLanguage.CHINESE) "-/：；（）¥&@“" else "-/:;()$&@\""
            val bottom = if (language == InputLanguage.CHINESE) "。，、？！." else ".,?!'"
            listOf(
                "1234567890".map { KeyDef.Character(it.toString()) },
                middle.map { KeyDef.Character(it.toString()) },
                listOf(KeyDef.SymbolToggle) + bottom.map { KeyDef.Character(it.toString()) } + listOf(KeyDef.Delete),
                bottomRow,
            )
        }

        LayoutMode.SYMBOLS -> {
            // Both languages give ten keys in the top and middle rows and five in the third.
            val top = if (language == InputLanguage.CHINESE) "[]{}【】#%^*" else "[]{}#%^*+="
            val middle = if (language == InputLanguage.CHINESE) "+=_\\|～《》€£" else "_\\|~<>€£¥•"
            val bottom = if (language == InputLanguage.CHINESE) "…·—‘’" else "`©®™°"
            listOf(
                top.map { KeyDef.Character(it.toString()) },
                middle.map { KeyDef.Character(it.toString()) },
                listOf(KeyDef.SymbolToggle) + bottom.map { KeyDef.Character(it.toString()) } + listOf(KeyDef.Delete),
                bottomRow,
            )
        }
    }
}
