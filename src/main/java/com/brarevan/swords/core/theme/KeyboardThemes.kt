/*
 * Defines the seven built-in keyboard themes in one object, each pairing light and dark colours
 * for every palette slot and, for most themes, holding a list of per-key style rules. Colours are
 * built through h, sticker images through dec, and rules through rule, except that the pudding
 * theme uses a local slot builder. Each rule's override is built straight away, while its theme is
 * being initialised. The private shared values near the top must stay above the themes, because
 * Kotlin runs an object's property initialisers in declaration order. Callers reach the themes
 * through all, default and byId, and byId falls back to the default on an unknown id.
 */
package com.brarevan.swords.core.theme

/**
 * Every member is a val or a function, so each theme is created once, when the object is first
 * used, and the same instance is handed to every caller.
 */
internal object KeyboardThemes {
    /**
     * The EdgeInsets here follow the order top, leading, bottom, trailing, which is the order slot
     * uses when it adds insets. Character keys get 18 on top and bottom and 14 on each side.
     * custardRules reads both values while custardPudding initialises, which is why they sit above
     * every theme: moved below it, they would still be null when that call reads them.
     */
    private val characterStretch = EdgeInsets(18f, 14f, 18f, 14f)
    /**
     * Keeps top and bottom at 18 but widens the sides to 24. Every pudding slot that does not use
     * characterStretch uses this, including shift, delete, space and return in both layouts.
     */
    private val actionStretch = EdgeInsets(18f, 24f, 18f, 24f)

    /**
     * Maps each of the 26 letters to the small legend shown on that key in cozyBuddies; q to p
     * carry the digits 1 to 0. A LinkedHashMap keeps insertion order, so cozyBuddiesLegendRules
     * emits its rules in row order, from q to m. Map keys are unique, so a repeated letter would
     * keep its first position but take the later symbol.
     */
    private val cozyBuddiesLegends: LinkedHashMap<String, String> = linkedMapOf(
        "q" to "1", "w" to "2", "e" to "3", "r" to "4", "t" to "5", "y" to "6", "u" to "7", "i" to "8", "o" to "9",
        "p" to "0",
        "a" to "!", "s" to "@", "d" to "#", "f" to "¥", "g" to "%", "h" to "&", "j" to "*", "k" to "(", "l" to ")",
        "z" to "~", "x" to "/", "c" to "•", "v" to "-", "b" to ":", "n" to ";", "m" to "?",
    )

    /**
     * One shared instance goes to both the cozyBuddies CHARACTER rule and the rule covering its
     * ten other key roles, so changing these two arguments changes both groups at once. Like the
     * stretch insets, it must be declared before cozyBuddies reads it.
     */
    private val cozyBuddiesBorderBreak = KeyboardThemeBorderBreakStyle(2, 5f)

    /**
     * Rainbow sets no keyStyleRules and no characterKeyBorder, so those palette fields take the
     * constructor defaults. The character area uses ten gradient stops.
     */
    val rainbow: KeyboardTheme = KeyboardTheme(
        id = "rainbow",
        title = "虹光",
        detail = "柔和糖彩逐键铺开，明快但不喧闹",
        palette = KeyboardThemePalette(
            background = KeyboardThemeBackground.Gradient(
                listOf(h("#F8F2F1", "#171922", 1f), h("#EEF2FA", "#222838", 1f)),
                GradientDirection.BOTTOM_LEADING_TO_TOP_TRAILING,
            ),
            key = h("#FFF9FA", "#2D303D"),
            utilityKey = h("#FFF9FA", "#2D303D"),
            spaceKeySurface = h("#FCFBFD", "#3A3E4C"),
            characterKeyColors = listOf(
                h("#F08B82", "#704047"),
                h("#F5B65A", "#73542E"),
                h("#F6D85E", "#6C602F"),
                h("#77C49A", "#315E49"),
                h("#65BDB6", "#2B5D59"),
                h("#63B8C7", "#2A5864"),
                h("#B9A7EA", "#514574"),
                h("#ECA8C9", "#70465D"),
                h("#9FC8EA", "#3E5C72"),
                h("#89A7E8", "#445780"),
            ),
            panel = h("#C9C3D3", "#252834"),
            modeButton = h("#FFFDFE", "#464A59"),
            switcherSelectedColor = h("#FBF9FC", "#343846"),
            accent = h("#6D5DFB", "#9B91FF"),
            accentSoft = h("#DDD9FF", "#474270"),
            currentCandidateBackground = h("#DDD9FF", "#474270"),
            currentCandidateText = h("#4B3ACB", "#F2F0FF"),
            primaryText = h("#24212A", "#F8F5FF"),
            secondaryText = h("#625D6C", "#D4CFDE"),
            placeholderText = h("#7A7483", "#A8A2B3"),
            keyPressed = h("#4E4258", "#FFFFFF", 0.10f),
            highlight = h("#F6D85E", "#EED46A"),
            highlightText = h("#4C421B", "#302A10"),
            success = h("#2F8B61", "#69D59C"),
            warning = h("#C45D4C", "#FF8E7D"),
        ),
    )

    /**
     * Has no keyStyleRules and no characterKeyBorder; instead it tints eleven letters through
     * alternateCharacterKeys with alternateCharacterKeyColor. The olive pair B7C86F / 5C6736 is
     * written out three times: for the pressed surface, the selection border and the switcher.
     * Changing that green means editing all three. keyPressed passes only the light alpha 0.08, so
     * the dark colour keeps h's default darkAlpha of 1.
     */
    val oliveCream: KeyboardTheme = KeyboardTheme(
        id = "oliveCream",
        title = "青榄",
        detail = "奶油白与青橄榄交错，复古安静有质感",
        palette = KeyboardThemePalette(
            background = KeyboardThemeBackground.Gradient(
                listOf(h("#F5F3E7", "#363732", 1f), h("#E9E8D7", "#2D2F2A", 1f)),
                GradientDirection.BOTTOM_LEADING_TO_TOP_TRAILING,
            ),
            key = h("#fffdf4", "#383934"),
            utilityKey = h("#fffdf4", "#383934"),
            spaceKeySurface = h("#fffef5", "#41423D"),
            alternateCharacterKeys = setOf("e", "t", "y", "i", "s", "f", "h", "k", "x", "v", "n"),
            alternateCharacterKeyColor = h("#ecf0d2", "#6A7040"),
            plainTextKeyPressedSurface = h("#B7C86F", "#5C6736"),
            plainTextSelectionBorder = h("#B7C86F", "#5C6736"),
            keyDepthStyle = KeyboardThemeDepthStyle(0.12f, 0.05f, 0.14f, 0.34f, 1f, 0f, 9f, 0.9f),
            panel = h("#A5B35E", "#4A512E"),
            modeButton = h("#FAF8EA", "#4B4C46"),
            switcherSelectedColor = h("#B7C86F", "#5C6736"),
            accent = h("#657A2F", "#B7CC73"),
            accentSoft = h("#DCE4AD", "#4B5331"),
            currentCandidateBackground = h("#DCE4AD", "#4B5331"),
            currentCandidateText = h("#4D5F1E", "#F7F8D9"),
            primaryText = h("#435022", "#F0EED4"),
            secondaryText = h("#6C754B", "#CAC8AA"),
            placeholderText = h("#7B8162", "#9FA083"),
            keyPressed = h("#596234", "#E9E7C9", 0.08f),
            highlight = h("#E8CA62", "#D8BE5A"),
            highlightText = h("#4A411C", "#302A10"),
            success = h("#68833B", "#A9CB70"),
            warning = h("#A9693D", "#E39A6A"),
        ),
    )

    // 默认主题：白色胶囊键帽搭配蓝绿撞色。
    val playfulDoodle: KeyboardTheme = KeyboardTheme(
        id = "playfulDoodle",
        title = "趣玩",
        detail = "白色胶囊键帽搭配蓝绿撞色，轻松活泼",
        palette = KeyboardThemePalette(
            background = KeyboardThemeBackground.Solid(h("#E7E7E8", "#252629", 1f)),
            key = h("#F7F7F7", "#343538"),
            utilityKey = h("#FAFAFA", "#3D3E42"),
            spaceKeySurface = h("#f2f4f7", "#45464A"),
            characterKeyBorder = h("#FFFFFF", "#53565d"),
            characterFontResource = "nunito_black",
            characterFontFamily = "sans-serif-rounded",
            characterFontWeight = 900,
            plainTextKeyPressedSurface = h("#151515", "#151515"),
            plainTextSelectionBorder = h("#48B676", "#3A9D63"),
            keyDepthStyle = KeyboardThemeDepthStyle(0f, 0f, 0.8f, 0f, 0f, 0f, 14f, 2f),
            keyStyleRules = listOf(
                rule(characters = setOf("w")) {
                    // In KeyboardThemeKeyStyleOverride the first three positions take
                    // KeyboardThemeColor values, the fourth a secondary label, the fifth a Boolean
                    // and the sixth the decoration list. The w, i and h rules leave the first four
                    // null, pass true and give one sticker each; they differ only in asset and
                    // width. These letter rules set characters only, with no layout or page
                    // filter, unlike the letter rules of playfulMonster and pixelChick.
                    KeyboardThemeKeyStyleOverride(
                        null,
                        null,
                        null,
                        null,
                        true,
                        listOf(
                            dec("playful_w_stationery", 56f, 36f),
                        ),
                    )
                },
                rule(characters = setOf("i")) {
                    KeyboardThemeKeyStyleOverride(
                        null,
                        null,
                        null,
                        null,
                        true,
                        listOf(
                            dec("playful_i_popsicle", 30f, 36f),
                        ),
                    )
                },
                rule(characters = setOf("h")) {
                    KeyboardThemeKeyStyleOverride(
                        null,
                        null,
                        null,
                        null,
                        true,
                        listOf(
                            dec("playful_h_acorn", 38f, 36f),
                        ),
                    )
                },
                rule(roles = setOf(KeyRole.SHIFT)) {
                    // Shift fills the first and third colours with a green pair and adds a 50 by
                    // 30 keyboard sticker.
                    KeyboardThemeKeyStyleOverride(
                        h("#50B977", "#39895B"),
                        null,
                        h("#9EDAB7", "#69B287"),
                        null,
                        true,
                        listOf(
                            dec("playful_shift_keyboard", 50f, 30f),
                        ),
                    )
                },
                rule(roles = setOf(KeyRole.SHIFT), states = setOf(KeyState.ACTIVE)) {
                    // Shift is named by two rules: the one above has no states, and this one is
                    // limited to KeyState.ACTIVE. It passes only the first colour, 48B676 instead
                    // of 50B977, and no sticker.
                    KeyboardThemeKeyStyleOverride(
                        h("#48B676", "#3A9D63"),
                    )
                },
                rule(roles = setOf(KeyRole.DELETE)) {
                    // Delete and the emoji toggle pass the same blue pair in positions one and
                    // three and differ only in their sticker: eraser for delete, cup for emoji.
                    KeyboardThemeKeyStyleOverride(
                        h("#6DA9D4", "#467EA6"),
                        null,
                        h("#AFD3EB", "#77A6C8"),
                        null,
                        true,
                        listOf(
                            dec("playful_delete_eraser", 58f, 36f),
                        ),
                    )
                },
                rule(roles = setOf(KeyRole.EMOJI_TOGGLE)) {
                    KeyboardThemeKeyStyleOverride(
                        h("#6DA9D4", "#467EA6"),
                        null,
                        h("#AFD3EB", "#77A6C8"),
                        null,
                        true,
                        listOf(
                            dec("playful_emoji_cup", 28f, 36f),
                        ),
                    )
                },
                rule(roles = setOf(KeyRole.LANGUAGE_TOGGLE)) {
                    // Language toggle, mode toggle, symbol toggle and utility action all take the
                    // near-black 151515 first colour with no dark variant, and the grey 575757 /
                    // 6A6A6A third colour. Only language and utility also pass a white second
                    // colour; mode and symbol leave it null.
                    KeyboardThemeKeyStyleOverride(
                        h("#151515"),
                        h("#FFFFFF"),
                        h("#575757", "#6A6A6A"),
                    )
                },
                rule(roles = setOf(KeyRole.MODE_TOGGLE)) {
                    KeyboardThemeKeyStyleOverride(
                        h("#151515"),
                        null,
                        h("#575757", "#6A6A6A"),
                    )
                },
                rule(roles = setOf(KeyRole.SYMBOL_TOGGLE)) {
                    KeyboardThemeKeyStyleOverride(
                        h("#151515"),
                        null,
                        h("#575757", "#6A6A6A"),
                    )
                },
                rule(roles = setOf(KeyRole.UTILITY_ACTION)) {
                    // Repeats the language toggle's three colours exactly, so the two keys only
                    // look alike as long as both rules are edited together.
                    KeyboardThemeKeyStyleOverride(
                        h("#151515"),
                        h("#FFFFFF"),
                        h("#575757", "#6A6A6A"),
                    )
                },
                rule(roles = setOf(KeyRole.ACCENT_ACTION)) {
                    // The first two colours repeat the palette's accent and accentText pairs
                    // below, written out again rather than shared, so these two places must be
                    // kept in step.
                    KeyboardThemeKeyStyleOverride(
                        h("#48B676", "#3A9D63"),
                        h("#101712", "#07100A"),
                        h("#9EDAB7", "#69B287"),
                    )
                },
                rule(roles = setOf(KeyRole.SPACE)) {
                    // The first and third colours repeat spaceKeySurface and characterKeyBorder,
                    // differing only in the case of the hex letters. The 160 by 30 pencil is the
                    // widest sticker in this theme.
                    KeyboardThemeKeyStyleOverride(
                        h("#F2F4F7", "#45464A"),
                        null,
                        h("#ffffff", "#53565d"),
                        null,
                        true,
                        listOf(
                            dec("playful_space_pencil", 160f, 30f),
                        ),
                    )
                },
                rule(roles = setOf(KeyRole.RETURN_KEY), states = setOf(KeyState.NORMAL)) {
                    // Return is named by five rules: NORMAL, ACTIVE, confirm when ACTIVE,
                    // DISABLED, and send when ACTIVE or DISABLED. None of them sets layouts. Only
                    // this NORMAL rule carries the rainbow sticker.
                    KeyboardThemeKeyStyleOverride(
                        h("#50B977", "#39895B"),
                        null,
                        h("#9EDAB7", "#69B287"),
                        null,
                        true,
                        listOf(
                            dec("playful_return_rainbow", 58f, 38f),
                        ),
                    )
                },
                rule(roles = setOf(KeyRole.RETURN_KEY), states = setOf(KeyState.ACTIVE)) {
                    // Active return drops the sticker and takes the deeper green 48B676 / 3A9D63,
                    // the same pair as the palette accent.
                    KeyboardThemeKeyStyleOverride(
                        h("#48B676", "#3A9D63"),
                        null,
                        h("#9EDAB7", "#69B287"),
                    )
                },
                rule(
                    roles = setOf(KeyRole.RETURN_KEY),
                    values = setOf("confirm"),
                    states = setOf(KeyState.ACTIVE),
                ) {
                    // Value confirm in the ACTIVE state only adds a sticker named sure and leaves
                    // every colour null. The ACTIVE rule just above names the same role and state
                    // and supplies the colours.
                    KeyboardThemeKeyStyleOverride(
                        null,
                        null,
                        null,
                        null,
                        true,
                        listOf(
                            dec("sure", 58f, 35f),
                        ),
                    )
                },
                rule(roles = setOf(KeyRole.RETURN_KEY), states = setOf(KeyState.DISABLED)) {
                    // Disabled return reuses the ink and grey pair of the toggle rules and has no
                    // sticker.
                    KeyboardThemeKeyStyleOverride(
                        h("#151515"),
                        null,
                        h("#575757", "#6A6A6A"),
                    )
                },
                rule(
                    roles = setOf(KeyRole.RETURN_KEY),
                    values = setOf("send"),
                    states = setOf(KeyState.ACTIVE, KeyState.DISABLED),
                ) {
                    // Lists both ACTIVE and DISABLED, so a send key in the disabled state is named
                    // here with green and the sent sticker. It is also named by the DISABLED rule
                    // above, which passes the near-black ink.
                    KeyboardThemeKeyStyleOverride(
                        h("#48B676", "#3A9D63"),
                        null,
                        h("#9EDAB7", "#69B287"),
                        null,
                        true,
                        listOf(
                            dec("sent", 58f, 35f),
                        ),
                    )
                },
            ),
            panel = h("#D4D5D7", "#303135"),
            modeButton = h("#FFFFFF", "#515258"),
            switcherSelectedColor = h("#151515", "#151515"),
            languageSwitcherTextColor = h("#FFFFFF", "#FFFFFF"),
            accent = h("#48B676", "#3A9D63"),
            accentText = h("#101712", "#07100A"),
            accentSoft = h("#ffffff", "#0e1b23"),
            currentCandidateBackground = h("#B8DAEF", "#315F7C"),
            currentCandidateText = h("#185A87", "#EAF7FF"),
            primaryText = h("#111111", "#F7F7F7"),
            secondaryText = h("#397EAD", "#8CC5E9"),
            placeholderText = h("#6C747A", "#A9ADB3"),
            keyPressed = h("#FFFFFF", "#FFFFFF", 0.72f),
            highlight = h("#FFD84C", "#E5BD35"),
            highlightText = h("#251F08", "#191505"),
            success = h("#48B676", "#58C987"),
            warning = h("#E26D5A", "#FF8A77"),
        ),
    )

    /**
     * The action key and bubble colours set light and dark alpha separately. keyPressed
     * passes both alphas by name, so the dark appearance is dimmed as well.
     */
    val playfulMonster: KeyboardTheme = KeyboardTheme(
        id = "playfulMonster",
        title = "小怪",
        detail = "浅蓝键盘搭配小怪兽贴纸，轻松有趣",
        palette = KeyboardThemePalette(
            background = KeyboardThemeBackground.Solid(h("#DAE9FF", "#263246", 0.96f, 0.96f)),
            key = h("#E7F1FF", "#303C50"),
            utilityKey = h("#FFFFFF", "#455267", 0.4f, 0.4f),
            spaceKeySurface = h("#F3F8FF", "#344153"),
            characterKeyBorder = h("#FFFFFF", "#526176"),
            alternateCharacterKeys = setOf("w", "i", "h", "x", "f", "n"),
            alternateCharacterKeyColor = h("#E1EFCF", "#42533A"),
            characterFontResource = "asap_condensed_medium",
            characterFontFamily = "sans-serif-condensed",
            characterFontWeight = 500,
            characterTextSize = 20f,
            plainTextKeyPressedSurface = h("#151515"),
            plainTextSelectionBorder = h("#FAFFEF", "#3B4739"),
            keyDepthStyle = KeyboardThemeDepthStyle(0f, 0f, 0.8f, 0f, 0f, 0f, 14f, 2f),
            keyStyleRules = playfulMonsterRules(),
            panel = h("#D9E8F8", "#293545"),
            modeButton = h("#FFFFFF", "#4A586D"),
            switcherSelectedColor = h("#151515"),
            languageSwitcherTextColor = h("#FFFFFF"),
            accent = h("#61A598", "#87DAA4"),
            accentText = h("#111111"),
            accentSoft = h("#FFFFFF", "#455267", 0.5f, 0.5f),
            currentCandidateBackground = h("#B8DAEF", "#315F7C"),
            currentCandidateText = h("#185A87", "#EAF7FF"),
            primaryText = h("#111111", "#F7F7F7"),
            secondaryText = h("#397EAD", "#8CC5E9"),
            placeholderText = h("#6C747A", "#A9ADB3"),
            keyPressed = h("#FFFFFF", alpha = 0.72f, darkAlpha = 0.72f),
            highlight = h("#FFE27C", "#B89936"),
            highlightText = h("#251F08", "#191505"),
            success = h("#48B676", "#58C987"),
            warning = h("#E26D5A", "#FF8A77"),
        ),
    )

    /**
     * Builds its rules with buildList in a fixed sequence. First come a CHARACTER rule and a rule
     * over ten other roles, then per-role colour and sticker rules and four single-letter sticker
     * rules. The 26 legend rules from cozyBuddiesLegendRules come last. Several keys are named
     * more than once, for example SHIFT in the ten-role rule and in its own rule.
     * characterKeyBorder here is the navy pair reused as the third colour of most role rules.
     */
    val cozyBuddies: KeyboardTheme = KeyboardTheme(
        id = "cozyBuddies",
        title = "萌友",
        detail = "双层蓝色键帽与软萌伙伴相伴，深色模式更有氛围",
        palette = KeyboardThemePalette(
            background = KeyboardThemeBackground.Solid(h("#e8f1ff", "#192430", 1f, 1f)),
            key = h("#e8f1ff", "#1D2936"),
            utilityKey = h("#daecff", "#26384A"),
            spaceKeySurface = h("#ffffff", "#293D56"),
            characterKeyBorder = h("#071D31", "#09101a"),
            characterFontFamily = "sans-serif-rounded",
            characterFontWeight = 600,
            characterTextSize = 20f,
            keyDepthStyle = KeyboardThemeDepthStyle(0.025f, 0.06f, 0.7f, 0.3f, 1.6f, 0f, 8f, 1.1f),
            keyStyleRules = buildList {
                // 字母键：顶边内陷
                add(
                    rule(roles = setOf(KeyRole.CHARACTER)) {
                        // Position seven takes an inset surface style, position eight a
                        // border-break style and position ten a Float. This letter rule fills all
                        // three, with a pale inset and 3.5, and passes an empty decoration list
                        // with null for the fifth argument.
                        KeyboardThemeKeyStyleOverride(
                            null,
                            null,
                            null,
                            null,
                            null,
                            emptyList(),
                            cozyBuddiesInset("#cee3ff", "#203248"),
                            cozyBuddiesBorderBreak,
                            null,
                            3.5f,
                        )
                    },
                )
                // Covers every KeyRole used in this file except CHARACTER, ten roles in all, and
                // sets only the shared border break. The colours and inset surfaces for these keys
                // come from the narrower rules added after it.
                add(
                    rule(
                        roles = setOf(
                            KeyRole.DELETE,
                            KeyRole.SHIFT,
                            KeyRole.SPACE,
                            KeyRole.RETURN_KEY,
                            KeyRole.LANGUAGE_TOGGLE,
                            KeyRole.EMOJI_TOGGLE,
                            KeyRole.MODE_TOGGLE,
                            KeyRole.SYMBOL_TOGGLE,
                            KeyRole.UTILITY_ACTION,
                            KeyRole.ACCENT_ACTION,
                        ),
                    ) {
                        KeyboardThemeKeyStyleOverride(null, null, null, null, null, emptyList(), null, cozyBuddiesBorderBreak)
                    },
                )
                // Shift, delete and the emoji/symbol pair share a white / 754B40 surface, the navy
                // third colour and the cream inset F9F5DD / 644038, and differ only in sticker.
                // The cat is pushed down 6 and the bear 4, while the happy face keeps its centre.
                add(
                    rule(roles = setOf(KeyRole.SHIFT)) {
                        KeyboardThemeKeyStyleOverride(
                            h("#ffffff", "#754B40"),
                            null,
                            h("#071D31", "#09101a"),
                            null,
                            true,
                            listOf(
                                dec("cozy_buddies_cat", 54f, 36f, offsetY = 6f),
                            ),
                            cozyBuddiesInset("#F9F5DD", "#644038"),
                        )
                    },
                )
                add(
                    rule(roles = setOf(KeyRole.DELETE)) {
                        KeyboardThemeKeyStyleOverride(
                            h("#ffffff", "#754B40"),
                            null,
                            h("#071D31", "#09101a"),
                            null,
                            true,
                            listOf(
                                dec("cozy_buddies_bear", 52f, 35f, offsetY = 4f),
                            ),
                            cozyBuddiesInset("#F9F5DD", "#644038"),
                        )
                    },
                )
                // Mode and language toggles form the plum group, with a 733C50 dark surface, a
                // 7E4155 / F8F5F0 second colour and a pink FEE8EB inset. Utility action below
                // repeats these colours but takes a cream F9F5DD light inset.
                add(
                    rule(roles = setOf(KeyRole.MODE_TOGGLE, KeyRole.LANGUAGE_TOGGLE)) {
                        KeyboardThemeKeyStyleOverride(
                            h("#ffffff", "#733C50"),
                            h("#7E4155", "#F8F5F0"),
                            h("#071D31", "#09101a"),
                            null,
                            null,
                            emptyList(),
                            cozyBuddiesInset("#FEE8EB", "#623247"),
                        )
                    },
                )
                add(
                    rule(roles = setOf(KeyRole.EMOJI_TOGGLE, KeyRole.SYMBOL_TOGGLE)) {
                        KeyboardThemeKeyStyleOverride(
                            h("#FFFFFF", "#754B40"),
                            null,
                            h("#071D31", "#09101a"),
                            null,
                            true,
                            listOf(
                                dec("cozy_buddies_happy", 42f, 34f),
                            ),
                            cozyBuddiesInset("#F9F5DD", "#644038"),
                        )
                    },
                )
                // Space leaves the first colour null and uses the fourth argument for a SPACE
                // caption of size 11 with a 2 top inset. Its 150 by 34 sticker is moved down 4,
                // and its inset is the blue c8e2ff / 203248 rather than the cream of the other
                // action keys.
                add(
                    rule(roles = setOf(KeyRole.SPACE)) {
                        KeyboardThemeKeyStyleOverride(
                            null,
                            null,
                            h("#071D31", "#09101a"),
                            KeyboardThemeSecondaryLabel(
                                text = "SPACE",
                                color = h("#315B78", "#F7F4EC"),
                                topInset = 2f,
                                textSize = 11f,
                            ),
                            true,
                            listOf(
                                dec("cozy_buddies_space", 150f, 34f, offsetY = 4f),
                            ),
                            cozyBuddiesInset("#c8e2ff", "#203248"),
                        )
                    },
                )
                // Plain return gets colours and a tan C28A74 light inset but no sticker. The next
                // rule narrows to value lineBreak in KeyState.NORMAL and adds the ENTER caption,
                // the enter sticker and a cream inset, so a return key in that value and state is
                // named by both rules.
                add(
                    rule(roles = setOf(KeyRole.RETURN_KEY)) {
                        KeyboardThemeKeyStyleOverride(
                            h("#FFFFFF", "#754B40"),
                            h("#F7F4EC", "#F7F4EC"),
                            h("#071D31", "#09101a"),
                            null,
                            null,
                            emptyList(),
                            cozyBuddiesInset("#C28A74", "#644038"),
                        )
                    },
                )
                add(
                    rule(
                        roles = setOf(KeyRole.RETURN_KEY),
                        values = setOf("lineBreak"),
                        states = setOf(KeyState.NORMAL),
                    ) {
                        KeyboardThemeKeyStyleOverride(
                            h("#FFFFFF", "#754B40"),
                            null,
                            h("#071D31", "#09101a"),
                            KeyboardThemeSecondaryLabel(
                                text = "ENTER",
                                color = h("#70483B", "#F7F4EC"),
                                topInset = 2f,
                                textSize = 10f,
                            ),
                            true,
                            listOf(
                                dec("cozy_buddies_enter", 58f, 34f),
                            ),
                            cozyBuddiesInset("#F9F5DD", "#644038"),
                        )
                    },
                )
                add(
                    rule(roles = setOf(KeyRole.UTILITY_ACTION)) {
                        KeyboardThemeKeyStyleOverride(
                            h("#FFFFFF", "#733C50"),
                            h("#7E4155", "#F8F5F0"),
                            h("#071D31", "#09101a"),
                            null,
                            null,
                            emptyList(),
                            cozyBuddiesInset("#F9F5DD", "#623247"),
                        )
                    },
                )
                // Accent action matches return's first and third colours but uses 70483B as its
                // light second colour instead of F7F4EC, and a cream F9F5DD light inset instead of
                // C28A74.
                add(
                    rule(roles = setOf(KeyRole.ACCENT_ACTION)) {
                        KeyboardThemeKeyStyleOverride(
                            h("#FFFFFF", "#754B40"),
                            h("#70483B", "#F7F4EC"),
                            h("#071D31", "#09101a"),
                            null,
                            null,
                            emptyList(),
                            cozyBuddiesInset("#F9F5DD", "#644038"),
                        )
                    },
                )
                // The r, i and h stickers are placed at DecorationPlacement.TRAILING with the
                // fifth argument set to true. The c heart below is the only letter sticker here at
                // TOP_TRAILING, and it leaves that argument null.
                add(
                    rule(characters = setOf("r")) {
                        KeyboardThemeKeyStyleOverride(
                            null,
                            null,
                            null,
                            null,
                            true,
                            listOf(
                                dec("cozy_buddies_icecream", 25f, 30f, DecorationPlacement.TRAILING),
                            ),
                        )
                    },
                )
                add(
                    rule(characters = setOf("i")) {
                        KeyboardThemeKeyStyleOverride(
                            null,
                            null,
                            null,
                            null,
                            true,
                            listOf(
                                dec("cozy_buddies_bunny", 27f, 32f, DecorationPlacement.TRAILING, offsetY = 8f),
                            ),
                        )
                    },
                )
                add(
                    rule(characters = setOf("h")) {
                        KeyboardThemeKeyStyleOverride(
                            null,
                            null,
                            null,
                            null,
                            true,
                            listOf(
                                dec("cozy_buddies_robot", 28f, 32f, DecorationPlacement.TRAILING, offsetY = 6f),
                            ),
                        )
                    },
                )
                add(
                    rule(characters = setOf("c")) {
                        KeyboardThemeKeyStyleOverride(
                            null,
                            null,
                            null,
                            null,
                            null,
                            listOf(
                                dec("cozy_buddies_heart", 22f, 18f, DecorationPlacement.TOP_TRAILING),
                            ),
                        )
                    },
                )
                // Added last, so the legend rules follow every sticker rule. Letters r, i, h and c
                // each end up in two rules, one with a sticker and one with a legend.
                addAll(cozyBuddiesLegendRules())
            },
            panel = h("#89ade4", "#31465D"),
            modeButton = h("#deedff", "#293D56"),
            switcherSelectedColor = h("#AD5D75", "#733C50"),
            languageSwitcherTextColor = h("#F8F5F0", "#F8F5F0"),
            accent = h("#004367", "#6bb0ff"),
            accentText = h("#F8F5F0", "#F8F5F0"),
            accentSoft = h("#b3d3f6", "#2A4058"),
            currentCandidateBackground = h("#bedaff", "#2A4058"),
            currentCandidateText = h("#233c66", "#F4F2ED"),
            primaryText = h("#234B66", "#F4F2ED"),
            secondaryText = h("#526382", "#A9B5C0"),
            placeholderText = h("#6D8492", "#8392A0"),
            keyPressed = h("#315875", "#536A80", 0.22f),
            highlight = h("#91B7C8", "#1c3b58"),
            highlightText = h("#ffffff", "#ffffff"),
            success = h("#4F8C78", "#78BDA5"),
            warning = h("#B95E61", "#E48A8C"),
        ),
    )

    /**
     * The only theme here with a TOP_TO_BOTTOM gradient. Most of its key look comes from
     * custardRules, which gives each key group a stretched pudding image. characterKeyBorder
     * passes 0.42 and keyPressed 0.14 as the light alpha only, so both keep a dark alpha of 1.
     */
    val custardPudding: KeyboardTheme = KeyboardTheme(
        id = "custardPudding",
        title = "奶油布丁",
        detail = "奶油白与布丁黄交错，柔软甜暖",
        palette = KeyboardThemePalette(
            background = KeyboardThemeBackground.Gradient(
                listOf(h("#FFF9EE", "#2D241D", 1f), h("#F7E8D0", "#241C17", 1f)),
                GradientDirection.TOP_TO_BOTTOM,
            ),
            key = h("#FFF6E7", "#382B22"),
            utilityKey = h("#FFF1D9", "#443326"),
            spaceKeySurface = h("#fff1cf", "#5A4636"),
            characterKeyBorder = h("#C9874F", "#D8A66E", 0.42f),
            alternateCharacterKeys = setOf("w", "e", "t", "y", "p", "f", "g", "k", "z", "x", "n", "m"),
            alternateCharacterKeyColor = h("#FFE5A2", "#75552E"),
            plainTextKeyPressedSurface = h("#FFD98A", "#76522C"),
            plainTextSelectionBorder = h("#FFC967", "#8A5C2B"),
            keyDepthStyle = KeyboardThemeDepthStyle(0f, 0f, 0.22f, 0.18f, 1.5f, 1.5f, 14f, 1f),
            keyStyleRules = custardRules(),
            panel = h("#EDBD68", "#5C4025"),
            modeButton = h("#FFF8E8", "#6A503B"),
            switcherSelectedColor = h("#FFDB91", "#6E4E2D"),
            languageSwitcherTextColor = h("#A94F26", "#FFE1AA"),
            accent = h("#F2A44F", "#C7833D"),
            accentText = h("#713516", "#2B190D"),
            accentSoft = h("#FFE2AA", "#604427"),
            currentCandidateBackground = h("#FFE0A0", "#604427"),
            currentCandidateText = h("#9B461F", "#FFEBC6"),
            primaryText = h("#C15D2C", "#FFE0A5"),
            secondaryText = h("#956344", "#D8BA91"),
            placeholderText = h("#A67D61", "#A98C69"),
            keyPressed = h("#B97947", "#F1C48D", 0.14f),
            highlight = h("#FFCB61", "#D89B43"),
            highlightText = h("#713915", "#2B190D"),
            success = h("#5D8A55", "#91C181"),
            warning = h("#C75A31", "#F08B60"),
        ),
    )

    /**
     * Sets every keyDepthStyle value to 0 and is the only theme here with forcesBoldTypography set
     * to true. key and utilityKey pass the same alpha for light and dark, 0.8 and 0.3. The
     * background passes no alpha, so h's default of 1 applies to both appearances.
     */
    val pixelChick: KeyboardTheme = KeyboardTheme(
        id = "pixelChick",
        title = "像素小鸡",
        detail = "阶梯角键帽搭配像素小鸡，清爽又有趣",
        palette = KeyboardThemePalette(
            background = KeyboardThemeBackground.Solid(h("#DAE9FF", "#17243A")),
            key = h("#FFFFFF", "#202F47", 0.8f, 0.8f),
            utilityKey = h("#FFFFFF", "#263750", 0.3f, 0.3f),
            spaceKeySurface = h("#FFFFFF", "#4F6C9A"),
            characterKeyBorder = h("#000000", "#7E8CAA"),
            characterFontResource = "asap_condensed_medium",
            characterFontFamily = "sans-serif-condensed",
            characterFontWeight = 500,
            characterTextSize = 24f,
            forcesBoldTypography = true,
            plainTextKeyPressedSurface = h("#000000", "#7E8CAA"),
            plainTextSelectionBorder = h("#FFE27C"),
            keyDepthStyle = KeyboardThemeDepthStyle(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f),
            keyStyleRules = pixelChickRules(),
            panel = h("#C7D8F0", "#263750"),
            modeButton = h("#FFFFFF", "#E8EEF8"),
            switcherSelectedColor = h("#000000", "#7E8CAA"),
            languageSwitcherTextColor = h("#FFFFFF"),
            accent = h("#bf7900", "#FFEAAA"),
            accentText = h("#000000", "#FFFFFF"),
            accentSoft = h("#FFF1B5", "#60451D"),
            currentCandidateBackground = h("#FFFFFF", "#92C3F0"),
            currentCandidateText = h("#181818", "#07111F"),
            primaryText = h("#000000", "#F7FAFF"),
            secondaryText = h("#484848", "#B8C8DE"),
            placeholderText = h("#6D7682", "#8FA3BD"),
            keyPressed = h("#000000", "#92C3F0"),
            highlight = h("#FFE27C", "#E2A848"),
            highlightText = h("#000000", "#17100A"),
            success = h("#43A567", "#66C98A"),
            warning = h("#DB5737", "#FF8061"),
        ),
    )

    /**
     * A getter, so each read builds a new list from the theme vals, which are already initialised.
     * Its order, starting with playfulDoodle, is the order byId searches in and is not the
     * declaration order above.
     */
    val all: List<KeyboardTheme>
        get() = listOf(playfulDoodle, playfulMonster, cozyBuddies, custardPudding, pixelChick, rainbow, oliveCream)

    /**
     * byId returns this theme for any id that no theme in all carries.
     */
    val default: KeyboardTheme
        get() = playfulDoodle

    /**
     * Walks all in order and returns the first theme whose id equals the argument exactly, so the
     * comparison is case-sensitive: oliveCream matches but olivecream falls back to default. The
     * seven ids are all different, so at most one theme can match.
     */
    fun byId(id: String): KeyboardTheme = all.firstOrNull { it.id == id } ?: default

    /**
     * Requires the light hex; leaving out dark passes null, and alpha and darkAlpha each default
     * to 1. So h(x, y, 0.1f) lowers only the light alpha, while h(x, y, 0.4f, 0.4f), as in
     * playfulMonster's utilityKey, sets both.
     */
    private fun h(light: String, dark: String? = null, alpha: Float = 1f, darkAlpha: Float = 1f): KeyboardThemeColor =
        KeyboardThemeColor.hex(light, dark, alpha, darkAlpha)

    /**
     * Only the fill changes between cozyBuddies keys. The insets of 4 and 4, the corner radius of
     * 6 and the 0.7 border width are shared by every key that uses this.
     */
    private fun cozyBuddiesInset(light: String, dark: String): KeyboardThemeInsetSurfaceStyle =
        KeyboardThemeInsetSurfaceStyle(
            background = h(light, dark),
            horizontalInset = 4f,
            verticalInset = 4f,
            cornerRadius = 6f,
            borderWidth = 0.7f,
        )

    /** 键帽上的贴图装饰 */
    private fun dec(
        asset: String,
        width: Float,
        height: Float,
        placement: DecorationPlacement = DecorationPlacement.CENTER,
        offsetX: Float = 0f,
        offsetY: Float = 0f,
    ): KeyboardThemeDecoration = KeyboardThemeDecoration(
        assetName = asset,
        placement = placement,
        width = width,
        height = height,
        offsetX = offsetX,
        offsetY = offsetY,
    )

    /**
     * Forwards its six filter sets in the constructor's positional order, each defaulting to an
     * empty set. It calls style once, here, so the stored rule holds a finished override built
     * while the enclosing theme initialises. It is the only builder here that can set states; the
     * custard slot builder and the legend rules pass none.
     */
    private fun rule(
        roles: Set<KeyRole> = emptySet(),
        characters: Set<String> = emptySet(),
        layouts: Set<KeyLayout> = emptySet(),
        pages: Set<KeyPage> = emptySet(),
        values: Set<String> = emptySet(),
        states: Set<KeyState> = emptySet(),
        style: () -> KeyboardThemeKeyStyleOverride,
    ): KeyboardThemeKeyStyleRule = KeyboardThemeKeyStyleRule(roles, characters, layouts, pages, values, states, style())

    /**
     * Local vals let rules share one colour instance. ink and pressedInk serve the toggle keys and
     * disabled return. monsterSurface and monsterOutline serve shift and delete. returnSurface and
     * returnOutline serve accent action and the normal and active return rules.
     */
    private fun playfulMonsterRules(): List<KeyboardThemeKeyStyleRule> {
        val qwerty = setOf(KeyLayout.QWERTY)
        val nineKey = setOf(KeyLayout.NINE_KEY)
        val letters = setOf(KeyPage.LETTERS)
        val ink = h("#151515")
        val pressedInk = h("#484848", "#6A6A6A")
        val monsterSurface = h("#FAFFEF", "#3B4739")
        val monsterOutline = h("#111111", "#7C8B78")
        val returnSurface = h("#FFE27C", "#B89936")
        // Differs from monsterOutline only in dark mode, D6BB5B against 7C8B78; both are 111111 in
        // light mode.
        val returnOutline = h("#111111", "#D6BB5B")

        return listOf(
            rule(characters = setOf("w"), layouts = qwerty, pages = letters) {
                // Position ten carries -7 here and on the i, h and mode-toggle rules, and -13 on
                // the pinyin-cycle rule; the other rules leave it unset. The w, i and h stickers
                // are limited to the QWERTY letters page.
                KeyboardThemeKeyStyleOverride(
                    null,
                    null,
                    null,
                    null,
                    null,
                    listOf(
                        dec("playful_monster_w", 30f, 20f, offsetX = 3f, offsetY = 8f),
                    ),
                    null,
                    null,
                    null,
                    -7f,
                )
            },
            rule(characters = setOf("i"), layouts = qwerty, pages = letters) {
                KeyboardThemeKeyStyleOverride(
                    null,
                    null,
                    null,
                    null,
                    null,
                    listOf(
                        dec("playful_monster_i", 25f, 25f, offsetX = 3f, offsetY = 7f),
                    ),
                    null,
                    null,
                    null,
                    -7f,
                )
            },
            rule(characters = setOf("h"), layouts = qwerty, pages = letters) {
                KeyboardThemeKeyStyleOverride(
                    null,
                    null,
                    null,
                    null,
                    null,
                    listOf(
                        dec("playful_monster_h", 22f, 22f, offsetX = 3f, offsetY = 8f),
                    ),
                    null,
                    null,
                    null,
                    -7f,
                )
            },
            rule(roles = setOf(KeyRole.SHIFT)) {
                // Shift and delete each carry two stickers: a large one at the default CENTER,
                // moved left and down, and a small icon pinned TOP_TRAILING at offsets -2 and 3.
                // Their second colours differ only in the light hex, 000002 for shift against
                // 000000 for delete.
                KeyboardThemeKeyStyleOverride(
                    monsterSurface,
                    h("#000002", "#FFFFFF"),
                    monsterOutline,
                    null,
                    true,
                    listOf(
                        dec("playful_monster_shift", 36f, 30f, offsetX = -4f, offsetY = 7f),
                        dec(
                            "playful_monster_shift_icon",
                            11f,
                            9f,
                            DecorationPlacement.TOP_TRAILING,
                            offsetX = -2f,
                            offsetY = 3f,
                        ),
                    ),
                )
            },
            rule(roles = setOf(KeyRole.DELETE)) {
                KeyboardThemeKeyStyleOverride(
                    monsterSurface,
                    h("#000000", "#FFFFFF"),
                    monsterOutline,
                    null,
                    true,
                    listOf(
                        dec("playful_monster_delete", 37f, 31f, offsetX = -3f, offsetY = 7f),
                        dec(
                            "playful_monster_delete_icon",
                            12f,
                            12f,
                            DecorationPlacement.TOP_TRAILING,
                            offsetX = -2f,
                            offsetY = 3f,
                        ),
                    ),
                )
            },
            rule(roles = setOf(KeyRole.EMOJI_TOGGLE)) {
                // The only playfulMonster rule with a blue pair, 5CA8F1 / 3E78AE. pixelChick's
                // emoji rule uses the same light blue with a different dark one.
                KeyboardThemeKeyStyleOverride(
                    h("#5CA8F1", "#3E78AE"),
                    null,
                    h("#92C3F0", "#6194C1"),
                    null,
                    true,
                    listOf(
                        dec("playful_monster_emoji", 31f, 23f),
                    ),
                )
            },
            rule(roles = setOf(KeyRole.LANGUAGE_TOGGLE)) {
                KeyboardThemeKeyStyleOverride(
                    ink,
                    h("#FFFFFF"),
                    pressedInk,
                )
            },
            rule(roles = setOf(KeyRole.MODE_TOGGLE)) {
                // Mode toggle shares the language toggle's three colours and alone adds a 27 by 18
                // sticker and the -7 Float.
                KeyboardThemeKeyStyleOverride(
                    ink,
                    h("#FFFFFF"),
                    pressedInk,
                    null,
                    null,
                    listOf(
                        dec("playful_monster_mode", 27f, 18f, offsetY = 8f),
                    ),
                    null,
                    null,
                    null,
                    -7f,
                )
            },
            rule(roles = setOf(KeyRole.SYMBOL_TOGGLE, KeyRole.UTILITY_ACTION)) {
                // This rule and the next both name UTILITY_ACTION. This one has no layout or value
                // filter and sets only colours. The next, limited to nineKey and value
                // t9PinyinCycle, adds only a sticker and -13.
                KeyboardThemeKeyStyleOverride(
                    ink,
                    h("#FFFFFF"),
                    pressedInk,
                )
            },
            rule(
                roles = setOf(KeyRole.UTILITY_ACTION),
                layouts = nineKey,
                values = setOf("t9PinyinCycle"),
            ) {
                KeyboardThemeKeyStyleOverride(
                    null,
                    null,
                    null,
                    null,
                    null,
                    listOf(
                        dec("playful_monster_pinyin", 28f, 20f, offsetY = 8f),
                    ),
                    null,
                    null,
                    null,
                    -13f,
                )
            },
            rule(roles = setOf(KeyRole.ACCENT_ACTION)) {
                // Accent action reuses the return surface and outline with a near-black second
                // colour and no sticker.
                KeyboardThemeKeyStyleOverride(
                    returnSurface,
                    h("#111111"),
                    returnOutline,
                )
            },
            rule(roles = setOf(KeyRole.SPACE), layouts = qwerty) {
                // QWERTY and nine-key space share colours but pass different offsets to
                // playfulMonsterSpaceDecorations. The nine-key rule also scales the stickers by
                // 0.72.
                KeyboardThemeKeyStyleOverride(
                    h("#F7F7F7", "#3A414A"),
                    null,
                    h("#FFFFFF", "#59626E"),
                    null,
                    true,
                    playfulMonsterSpaceDecorations(listOf(-55f, -34f, 12f, 62f)),
                )
            },
            rule(roles = setOf(KeyRole.SPACE), layouts = nineKey) {
                KeyboardThemeKeyStyleOverride(
                    h("#F7F7F7", "#3A414A"),
                    null,
                    h("#FFFFFF", "#59626E"),
                    null,
                    true,
                    playfulMonsterSpaceDecorations(
                        offsets = listOf(-29f, -14f, 10f, 35f),
                        scale = 0.72f,
                    ),
                )
            },
            rule(roles = setOf(KeyRole.RETURN_KEY), states = setOf(KeyState.NORMAL)) {
                // Return is split by state into three rules with no value filter. Only NORMAL gets
                // the xiaoguai_enter sticker, and DISABLED switches to the ink pair used by the
                // toggles.
                KeyboardThemeKeyStyleOverride(
                    returnSurface,
                    null,
                    returnOutline,
                    null,
                    true,
                    listOf(
                        dec("xiaoguai_enter", 33f, 33f),
                    ),
                )
            },
            rule(roles = setOf(KeyRole.RETURN_KEY), states = setOf(KeyState.ACTIVE)) {
                KeyboardThemeKeyStyleOverride(
                    returnSurface,
                    h("#111111"),
                    returnOutline,
                )
            },
            rule(roles = setOf(KeyRole.RETURN_KEY), states = setOf(KeyState.DISABLED)) {
                KeyboardThemeKeyStyleOverride(
                    ink,
                    null,
                    pressedInk,
                )
            },
        )
    }

    /**
     * Builds the four space stickers by index, pairing assets, sizes and offsetYs with the
     * caller's offsets. offsets must hold at least four values, or the lookup at index 3 throws
     * IndexOutOfBoundsException; any extra values are ignored. Width, height and offsetY are
     * multiplied by scale but offsetX is not, so the caller's x offsets are used as given.
     */
    private fun playfulMonsterSpaceDecorations(
        offsets: List<Float>,
        scale: Float = 1f,
    ): List<KeyboardThemeDecoration> {
        val assets = listOf(
            "playful_monster_space_left",
            "playful_monster_space_midleft",
            "playful_monster_space_center",
            "playful_monster_space_right",
        )
        // Width and height pairs in the same order as assets. With scale 0.72 the centre pair of
        // 38 by 27 becomes 27.36 by 19.44.
        val sizes = listOf(27f to 20f, 26f to 17f, 38f to 27f, 23f to 17f)
        // Only the centre sticker is raised. At scale 0.72 its -4 becomes -2.88, while the other
        // three move down by 2.88.
        val offsetYs = listOf(4f, 4f, -4f, 4f)
        // Iterates assets.indices, so the four-entry assets list sets the count, and sizes,
        // offsetYs and offsets must each be at least that long.
        return assets.indices.map { index ->
            dec(
                assets[index],
                width = sizes[index].first * scale,
                height = sizes[index].second * scale,
                offsetX = offsets[index],
                offsetY = offsetYs[index] * scale,
            )
        }
    }

    /**
     * The first six rules are colour-only and cover all eleven roles in groups. CHARACTER gets
     * paper, which equals the palette's spaceKeySurface. Shift and delete share pixelHighlight
     * with space and accent action. The toggle and utility roles are filled with the outline
     * colour. The later rules add stickers; the nine-key letters page reuses the w, i and h images
     * on the keys whose value is 9 and 4.
     */
    private fun pixelChickRules(): List<KeyboardThemeKeyStyleRule> {
        val qwerty = setOf(KeyLayout.QWERTY)
        val nineKey = setOf(KeyLayout.NINE_KEY)
        val letters = setOf(KeyPage.LETTERS)
        val outline = h("#000000", "#7E8CAA")
        val paper = h("#FFFFFF", "#4F6C9A")
        // Passes no dark colour, unlike the palette's highlight pair, and equals
        // plainTextSelectionBorder exactly.
        val pixelHighlight = h("#FFE27C")
        val pixelPressed = h("#484848", "#6A6A6A")
        // Differs from the palette's primaryText in dark mode, 07111F here against F7FAFF there,
        // so the CHARACTER rule's second colour stays dark in both appearances.
        val ink = h("#000000", "#07111F")
        return listOf(
            rule(roles = setOf(KeyRole.CHARACTER)) {
                KeyboardThemeKeyStyleOverride(
                    paper,
                    ink,
                    outline,
                )
            },
            rule(roles = setOf(KeyRole.SHIFT, KeyRole.DELETE)) {
                KeyboardThemeKeyStyleOverride(
                    pixelHighlight,
                    h("#000000", "#FFFFFF"),
                    outline,
                )
            },
            rule(roles = setOf(KeyRole.EMOJI_TOGGLE)) {
                KeyboardThemeKeyStyleOverride(
                    h("#5CA8F1", "#336EA8"),
                    null,
                    h("#92C3F0", "#5689BA"),
                )
            },
            rule(
                roles = setOf(
                    KeyRole.MODE_TOGGLE,
                    KeyRole.SYMBOL_TOGGLE,
                    KeyRole.LANGUAGE_TOGGLE,
                    KeyRole.UTILITY_ACTION,
                ),
            ) {
                KeyboardThemeKeyStyleOverride(
                    outline,
                    h("#FFFFFF"),
                    pixelPressed,
                )
            },
            rule(roles = setOf(KeyRole.SPACE, KeyRole.ACCENT_ACTION)) {
                KeyboardThemeKeyStyleOverride(
                    pixelHighlight,
                    h("#000000", "#FFFFFF"),
                    outline,
                )
            },
            rule(roles = setOf(KeyRole.RETURN_KEY)) {
                // Return has its own green pair, which matches the palette's success colour only
                // in light mode: 43A567 in both, but 2D7048 here against 66C98A there.
                KeyboardThemeKeyStyleOverride(
                    h("#43A567", "#2D7048"),
                    h("#000000", "#FFFFFF"),
                    h("#7FC998", "#548B68"),
                )
            },
            rule(characters = setOf("w"), layouts = qwerty, pages = letters) {
                // The letter and nine-key value stickers leave the fifth argument null. The shift,
                // delete, emoji, space and return sticker rules pass true.
                KeyboardThemeKeyStyleOverride(
                    null,
                    null,
                    null,
                    null,
                    null,
                    listOf(
                        dec("pixel_chick_w_camp", 15f, 10f, offsetY = 15f),
                    ),
                )
            },
            rule(characters = setOf("i"), layouts = qwerty, pages = letters) {
                KeyboardThemeKeyStyleOverride(
                    null,
                    null,
                    null,
                    null,
                    null,
                    listOf(
                        dec("pixel_chick_i_painter", 28f, 28f, offsetY = 7f),
                    ),
                )
            },
            rule(characters = setOf("h"), layouts = qwerty, pages = letters) {
                KeyboardThemeKeyStyleOverride(
                    null,
                    null,
                    null,
                    null,
                    null,
                    listOf(
                        dec("pixel_chick_h_friends", 27f, 27f, offsetY = 8f),
                    ),
                )
            },
            rule(roles = setOf(KeyRole.SHIFT), layouts = qwerty, pages = letters) {
                // The shift sticker is limited to the QWERTY letters page. The delete, emoji,
                // space and return sticker rules list both QWERTY and NINE_KEY and set no page.
                KeyboardThemeKeyStyleOverride(
                    null,
                    null,
                    null,
                    null,
                    true,
                    listOf(
                        dec(
                            "pixel_chick_shift_chick",
                            width = 34f,
                            height = 34f,
                            placement = DecorationPlacement.LEADING,
                            offsetX = -2f,
                            offsetY = 8f,
                        ),
                        dec(
                            "pixel_chick_shift_icon",
                            width = 17f,
                            height = 17f,
                            placement = DecorationPlacement.TOP_TRAILING,
                            offsetX = -4f,
                            offsetY = 6f,
                        ),
                    ),
                )
            },
            rule(roles = setOf(KeyRole.DELETE), layouts = setOf(KeyLayout.QWERTY, KeyLayout.NINE_KEY)) {
                // Uses the same 34 by 34 chick and LEADING placement as shift. Its icon is 17 by
                // 12 and set further in, at offsets -8 and 8.
                KeyboardThemeKeyStyleOverride(
                    null,
                    null,
                    null,
                    null,
                    true,
                    listOf(
                        dec(
                            "pixel_chick_delete_chick",
                            width = 34f,
                            height = 34f,
                            placement = DecorationPlacement.LEADING,
                            offsetX = -2f,
                            offsetY = 8f,
                        ),
                        dec(
                            "pixel_chick_delete_icon",
                            width = 17f,
                            height = 12f,
                            placement = DecorationPlacement.TOP_TRAILING,
                            offsetX = -8f,
                            offsetY = 8f,
                        ),
                    ),
                )
            },
            rule(roles = setOf(KeyRole.EMOJI_TOGGLE), layouts = setOf(KeyLayout.QWERTY, KeyLayout.NINE_KEY)) {
                KeyboardThemeKeyStyleOverride(
                    null,
                    null,
                    null,
                    null,
                    true,
                    listOf(
                        dec("pixel_chick_emoji_chick", 30f, 33f),
                    ),
                )
            },
            rule(roles = setOf(KeyRole.SPACE), layouts = setOf(KeyLayout.QWERTY, KeyLayout.NINE_KEY)) {
                KeyboardThemeKeyStyleOverride(
                    null,
                    null,
                    null,
                    null,
                    true,
                    listOf(
                        dec("pixel_chick_space_face", 42f, 42f),
                    ),
                )
            },
            rule(roles = setOf(KeyRole.RETURN_KEY), layouts = setOf(KeyLayout.QWERTY, KeyLayout.NINE_KEY)) {
                // Pairs a 29 by 10 label image at TOP_LEADING with a 32 by 32 car at TRAILING,
                // both moved down 6.
                KeyboardThemeKeyStyleOverride(
                    null,
                    null,
                    null,
                    null,
                    true,
                    listOf(
                        dec(
                            "pixel_chick_enter_label",
                            width = 29f,
                            height = 10f,
                            placement = DecorationPlacement.TOP_LEADING,
                            offsetX = 6f,
                            offsetY = 6f,
                        ),
                        dec(
                            "pixel_chick_return_car",
                            width = 32f,
                            height = 32f,
                            placement = DecorationPlacement.TRAILING,
                            offsetY = 6f,
                        ),
                    ),
                )
            },
            rule(layouts = nineKey, pages = letters, values = setOf("9")) {
                // On the nine-key letters page, the key with value 9 reuses the QWERTY w camp
                // sticker at the same 15 by 10 size and offset.
                KeyboardThemeKeyStyleOverride(
                    null,
                    null,
                    null,
                    null,
                    null,
                    listOf(
                        dec("pixel_chick_w_camp", 15f, 10f, offsetY = 15f),
                    ),
                )
            },
            rule(layouts = nineKey, pages = letters, values = setOf("4")) {
                // The key with value 4 carries both the i and h stickers at their QWERTY sizes,
                // split to LEADING and TRAILING so they share one key.
                KeyboardThemeKeyStyleOverride(
                    null,
                    null,
                    null,
                    null,
                    null,
                    listOf(
                        dec(
                            "pixel_chick_i_painter",
                            width = 28f,
                            height = 28f,
                            placement = DecorationPlacement.LEADING,
                            offsetY = 7f,
                        ),
                        dec(
                            "pixel_chick_h_friends",
                            width = 27f,
                            height = 27f,
                            placement = DecorationPlacement.TRAILING,
                            offsetY = 8f,
                        ),
                    ),
                )
            },
        )
    }

    /**
     * Turns each entry of cozyBuddiesLegends into a character-only rule, in the map's order. For
     * example, q becomes a rule for characters {q} whose fourth override argument is the caption
     * 1, size 10, top inset 2.5, in the grey 687D8B / 909DA9. It calls the
     * KeyboardThemeKeyStyleRule constructor with named arguments, so every filter besides
     * characters keeps the constructor's defaults.
     */
    private fun cozyBuddiesLegendRules(): List<KeyboardThemeKeyStyleRule> =
        cozyBuddiesLegends.map { (letter, symbol) ->
            KeyboardThemeKeyStyleRule(
                characters = setOf(letter),
                style = KeyboardThemeKeyStyleOverride(
                    null,
                    null,
                    null,
                    KeyboardThemeSecondaryLabel(
                        text = symbol,
                        color = h("#687D8B", "#909DA9"),
                        topInset = 2.5f,
                        textSize = 10f,
                    ),
                ),
            )
        }

    // 奶油布丁：各类键使用可拉伸的布丁底图
    private fun custardRules(): List<KeyboardThemeKeyStyleRule> {
        // Pushes every background image out by 2 on each side before any per-key extraInsets are
        // added.
        val insets = EdgeInsets(-2f, -2f, -2f, -2f)
        val qwerty = setOf(KeyLayout.QWERTY)
        val nineKey = setOf(KeyLayout.NINE_KEY)

        // Builds one rule whose decoration list always starts with a BACKGROUND image scaled to
        // fill. A centred aspect-fit overlay is added only when overlayAsset is non-null, and the
        // fifth override argument comes from that same test. It passes no states and leaves the
        // first four override arguments null. contentInsets is the side-by-side sum of the common
        // insets and extraInsets, so extraInsets of -2 on every side ends at -4 on each.
        fun slot(
            roles: Set<KeyRole> = emptySet(),
            characters: Set<String> = emptySet(),
            layouts: Set<KeyLayout> = emptySet(),
            pages: Set<KeyPage> = emptySet(),
            values: Set<String> = emptySet(),
            asset: String,
            stretch: EdgeInsets,
            extraInsets: EdgeInsets = EdgeInsets(),
            overlayAsset: String? = null,
            overlayWidth: Float = 0f,
            overlayHeight: Float = 0f,
        ) = KeyboardThemeKeyStyleRule(
            roles = roles,
            characters = characters,
            layouts = layouts,
            pages = pages,
            values = values,
            style = KeyboardThemeKeyStyleOverride(
                null,
                null,
                null,
                null,
                overlayAsset != null,
                buildList {
                    // 底图范围：公共外扩量加上各键的额外偏移
                    add(
                        KeyboardThemeDecoration(
                            assetName = asset,
                            placement = DecorationPlacement.BACKGROUND,
                            contentMode = DecorationContentMode.SCALE_TO_FILL,
                            contentInsets = EdgeInsets(
                                insets.top + extraInsets.top,
                                insets.leading + extraInsets.leading,
                                insets.bottom + extraInsets.bottom,
                                insets.trailing + extraInsets.trailing,
                            ),
                            stretchInsets = stretch,
                        ),
                    )
                    // overlayWidth and overlayHeight default to 0 and are read only inside this
                    // branch, so a slot without overlayAsset ignores them.
                    if (overlayAsset != null) {
                        add(
                            KeyboardThemeDecoration(
                                assetName = overlayAsset,
                                placement = DecorationPlacement.CENTER,
                                width = overlayWidth,
                                height = overlayHeight,
                                contentMode = DecorationContentMode.ASPECT_FIT,
                            ),
                        )
                    }
                },
            ),
        )

        // QWERTY names the CHARACTER role twice. The rule for all pages adds 3 to the top, ending
        // at 1, while the NUMBERS rule for the ten digits keeps the base -2. Shift (44 by 28) and
        // space (180 by 44) are the only slots with overlays. In the nine-key block, delete, mode,
        // symbol, space, return and the NUMBERS-page 0 take buding_light at -4 on every side.
        // Emoji and language use the character image in both layouts.
        return listOf(
            // QWERTY
            slot(roles = setOf(KeyRole.CHARACTER), layouts = qwerty, asset = "buding_zimu_light", stretch = characterStretch, extraInsets = EdgeInsets(top = 3f)),
            slot(roles = setOf(KeyRole.CHARACTER), layouts = qwerty, pages = setOf(KeyPage.NUMBERS), characters = setOf("0", "1", "2", "3", "4", "5", "6", "7", "8", "9"), asset = "buding_zimu_light", stretch = characterStretch),
            slot(roles = setOf(KeyRole.SHIFT), layouts = qwerty, asset = "buding_light", stretch = actionStretch, extraInsets = EdgeInsets(leading = -3f, trailing = -2f), overlayAsset = "buding_shift", overlayWidth = 44f, overlayHeight = 28f),
            slot(roles = setOf(KeyRole.DELETE), layouts = qwerty, asset = "buding_light", stretch = actionStretch, extraInsets = EdgeInsets(leading = -3f, trailing = -2f)),
            slot(roles = setOf(KeyRole.EMOJI_TOGGLE, KeyRole.LANGUAGE_TOGGLE), layouts = qwerty, asset = "buding_zimu_light", stretch = characterStretch),
            slot(roles = setOf(KeyRole.MODE_TOGGLE), layouts = qwerty, asset = "buding_light", stretch = actionStretch, extraInsets = EdgeInsets(leading = -2f, trailing = -2f)),
            slot(roles = setOf(KeyRole.SYMBOL_TOGGLE), layouts = qwerty, asset = "buding_light", stretch = actionStretch),
            slot(roles = setOf(KeyRole.SPACE), layouts = qwerty, asset = "buding_space_light", stretch = actionStretch, extraInsets = EdgeInsets(top = 4f, leading = 4f), overlayAsset = "buding_space_s_light", overlayWidth = 180f, overlayHeight = 44f),
            slot(roles = setOf(KeyRole.RETURN_KEY), layouts = qwerty, asset = "buding_light", stretch = actionStretch, extraInsets = EdgeInsets(leading = -2f, trailing = -2f)),
            // 九键
            slot(roles = setOf(KeyRole.CHARACTER), layouts = nineKey, asset = "buding_zimu_light", stretch = characterStretch),
            slot(roles = setOf(KeyRole.CHARACTER), layouts = nineKey, pages = setOf(KeyPage.SYMBOLS), asset = "buding_zimu_light", stretch = characterStretch),
            slot(roles = setOf(KeyRole.CHARACTER), layouts = nineKey, pages = setOf(KeyPage.LETTERS, KeyPage.NUMBERS), characters = setOf(""), asset = "buding_light", stretch = actionStretch, extraInsets = EdgeInsets(-2f, -2f, -2f, -2f)),
            slot(roles = setOf(KeyRole.DELETE, KeyRole.MODE_TOGGLE, KeyRole.SYMBOL_TOGGLE), layouts = nineKey, asset = "buding_light", stretch = actionStretch, extraInsets = EdgeInsets(-2f, -2f, -2f, -2f)),
            slot(roles = setOf(KeyRole.EMOJI_TOGGLE, KeyRole.LANGUAGE_TOGGLE), layouts = nineKey, asset = "buding_zimu_light", stretch = characterStretch),
            slot(roles = setOf(KeyRole.CHARACTER), characters = setOf("0"), layouts = nineKey, pages = setOf(KeyPage.NUMBERS), asset = "buding_light", stretch = actionStretch, extraInsets = EdgeInsets(-2f, -2f, -2f, -2f)),
            slot(roles = setOf(KeyRole.SPACE), layouts = nineKey, asset = "buding_light", stretch = actionStretch, extraInsets = EdgeInsets(-2f, -2f, -2f, -2f)),
            slot(roles = setOf(KeyRole.RETURN_KEY), layouts = nineKey, asset = "buding_light", stretch = actionStretch, extraInsets = EdgeInsets(-2f, -2f, -2f, -2f)),
        )
    }
}
