/*
 * Runs KeyboardThemeResolver.resolve over the built-in KeyboardThemes and checks the
 * ResolvedKeyAppearance it returns for one key, described by a KeyIntent of role, character,
 * layout, page, value and state. The tests move from palette colours, to rules matched on
 * character, role, state, value, layout and page, and then to secondary labels, inset surfaces,
 * border breaks and stretchable background images. A later matching rule can add to what an
 * earlier one set instead of replacing it, as the ACTIVE shift case shows.
 */
package com.brarevan.swords.core.theme

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeyboardThemeResolverTest {
    /**
     * Builds a KeyIntent whose defaults describe a plain QWERTY letters-page key in NORMAL state,
     * then resolves it. Each test overrides only the fields it is about.
     */
    private fun key(
        theme: KeyboardTheme,
        role: KeyRole,
        character: String = "",
        layout: KeyLayout = KeyLayout.QWERTY,
        page: KeyPage = KeyPage.LETTERS,
        value: String = "",
        state: KeyState = KeyState.NORMAL,
    ) = KeyboardThemeResolver.resolve(theme, KeyIntent(role, character, layout, page, value, state))

    /**
     * Compares colours as six-digit hex with the top byte dropped. For example, the int 0xFFF5B65A
     * from resolve(false) masks to 0xF5B65A and formats as "#F5B65A". A null colour gives a null
     * actual value, so the compare fails.
     */
    private fun assertColor(hex: String, color: KeyboardThemeColor?) =
        assertEquals(hex, color?.let { "#%06X".format(it.resolve(false) and 0xFFFFFF) })

    /**
     * Lists decoration asset names in drawing order, so a test checks both which images appear and
     * their sequence.
     */
    private fun ResolvedKeyAppearance.assets() = decorations.map { it.assetName }

    @Test
    fun paletteGivesBaseColours() {
        val rainbow = KeyboardThemes.rainbow
        assertColor("#F5B65A", key(rainbow, KeyRole.CHARACTER, "W").background)
        assertColor("#24212A", key(rainbow, KeyRole.CHARACTER, "w").foreground)
        assertColor("#FCFBFD", key(rainbow, KeyRole.SPACE).background)
        assertColor("#FFF9FA", key(rainbow, KeyRole.SHIFT, state = KeyState.ACTIVE).background)
        assertColor("#FFF9FA", key(rainbow, KeyRole.RETURN_KEY).background)
        assertColor("#6D5DFB", key(rainbow, KeyRole.RETURN_KEY, state = KeyState.ACTIVE).background)
        val olive = KeyboardThemes.oliveCream
        // Two letters on one theme get different backgrounds, so the palette chooses colour per
        // character, not per role alone.
        assertColor("#ECF0D2", key(olive, KeyRole.CHARACTER, "e").background)
        assertColor("#FFFDF4", key(olive, KeyRole.CHARACTER, "q").background)
        // Palettes built from the same values are equal, colours included.
        assertEquals(KeyboardThemePalette(), KeyboardThemePalette())
    }

    @Test
    fun characterAndRoleRulesLayerStickersAndColours() {
        val doodle = KeyboardThemes.playfulDoodle
        val w = key(doodle, KeyRole.CHARACTER, "w")
        // The w key hides its content behind a single decoration 56 wide, while q keeps its
        // content, so this rule matches on the character.
        assertTrue(w.contentHidden)
        assertEquals(56f, w.decorations.single().width)
        assertColor("#FFFFFF", w.border)
        assertFalse(key(doodle, KeyRole.CHARACTER, "q").contentHidden)
        // The ACTIVE rule only recolours; the sticker comes from the plain SHIFT rule before it.
        val shift = key(doodle, KeyRole.SHIFT, state = KeyState.ACTIVE)
        assertColor("#48B676", shift.background)
        assertColor("#9EDAB7", shift.border)
        assertEquals(listOf("playful_shift_keyboard"), shift.assets())
        val space = key(doodle, KeyRole.SPACE)
        assertColor("#F2F4F7", space.background)
        assertEquals(listOf("playful_space_pencil"), space.assets())
    }

    @Test
    fun stateAndValueRulesPickReturnKeyLook() {
        val doodle = KeyboardThemes.playfulDoodle
        assertEquals(listOf("playful_return_rainbow"), key(doodle, KeyRole.RETURN_KEY).assets())
        // With value search in ACTIVE state, the return key takes the recoloured background, but
        // the sticker seen on the plain return key does not appear.
        val active = key(doodle, KeyRole.RETURN_KEY, value = "search", state = KeyState.ACTIVE)
        assertColor("#48B676", active.background)
        assertTrue(active.decorations.isEmpty())
        // Value confirm in the same ACTIVE state gives a different sticker, so value selects among
        // stickers within one state.
        assertEquals(listOf("sure"), key(doodle, KeyRole.RETURN_KEY, value = "confirm", state = KeyState.ACTIVE).assets())
        // A DISABLED send key keeps the green background and its own sticker, while a DISABLED
        // return key with no value gets #151515.
        val sendOff = key(doodle, KeyRole.RETURN_KEY, value = "send", state = KeyState.DISABLED)
        assertColor("#48B676", sendOff.background)
        assertEquals(listOf("sent"), sendOff.assets())
        assertColor("#151515", key(doodle, KeyRole.RETURN_KEY, state = KeyState.DISABLED).background)
    }

    @Test
    fun layoutAndPageRulesKeepStickersToTheirKeyboard() {
        val monster = KeyboardThemes.playfulMonster
        val w = key(monster, KeyRole.CHARACTER, "w")
        assertEquals(listOf("playful_monster_w"), w.assets())
        assertEquals(-7f, w.labelOffsetY)
        // The same character on NINE_KEY gets no sticker and no label offset, and on the NUMBERS
        // page it gets no sticker. So these rules are bound to layout and page.
        val nineW = key(monster, KeyRole.CHARACTER, "w", layout = KeyLayout.NINE_KEY)
        assertTrue(nineW.decorations.isEmpty())
        assertEquals(0f, nineW.labelOffsetY)
        assertTrue(key(monster, KeyRole.CHARACTER, "w", page = KeyPage.NUMBERS).decorations.isEmpty())
        assertEquals(38f, key(monster, KeyRole.SPACE).decorations[2].width)
        // The third space decoration is 38 wide on QWERTY but 27.36 on NINE_KEY, so one
        // decoration's size can vary by layout. The tolerance absorbs float rounding.
        assertEquals(27.36f, key(monster, KeyRole.SPACE, layout = KeyLayout.NINE_KEY).decorations[2].width, 0.001f)
        // UTILITY_ACTION keys are told apart by value. t9PinyinCycle on NINE_KEY gets its own
        // colour, sticker and label shift.
        val cycle = key(monster, KeyRole.UTILITY_ACTION, layout = KeyLayout.NINE_KEY, value = "t9PinyinCycle")
        assertColor("#151515", cycle.background)
        assertEquals(listOf("playful_monster_pinyin"), cycle.assets())
        assertEquals(-13f, cycle.labelOffsetY)
    }

    @Test
    fun secondaryLabelsInsetSurfacesAndBorderBreaks() {
        val cozy = KeyboardThemes.cozyBuddies
        val q = key(cozy, KeyRole.CHARACTER, "q")
        // The colour is copied from the result itself, so this check pins only the text and the
        // two numbers of the secondary label.
        assertEquals(KeyboardThemeSecondaryLabel("1", q.secondaryLabel!!.color, 2.5f, 10f), q.secondaryLabel)
        assertColor("#CEE3FF", q.insetSurfaceStyle?.background)
        assertEquals(KeyboardThemeBorderBreakStyle(2, 5f), q.borderBreakStyle)
        assertEquals(3.5f, q.labelOffsetY)
        val r = key(cozy, KeyRole.CHARACTER, "r")
        assertEquals("4", r.secondaryLabel?.text)
        // The r key's decoration is placed TRAILING, not as a background.
        assertEquals(DecorationPlacement.TRAILING, r.decorations.single().placement)
        val space = key(cozy, KeyRole.SPACE)
        assertEquals("SPACE" to 11f, space.secondaryLabel?.let { it.text to it.textSize })
        assertColor("#C8E2FF", space.insetSurfaceStyle?.background)
        assertEquals(KeyboardThemeBorderBreakStyle(2, 5f), space.borderBreakStyle)
        val enter = key(cozy, KeyRole.RETURN_KEY, value = "lineBreak")
        assertEquals("ENTER", enter.secondaryLabel?.text)
        assertEquals(listOf("cozy_buddies_enter"), enter.assets())
        // The send value on the return key gets no secondary label, no sticker and an inset colour
        // of its own, unlike the lineBreak key above.
        val send = key(cozy, KeyRole.RETURN_KEY, value = "send")
        assertNull(send.secondaryLabel)
        assertColor("#C28A74", send.insetSurfaceStyle?.background)
        assertTrue(send.decorations.isEmpty())
    }

    @Test
    fun stretchableBackgroundsAddSlotInsets() {
        val custard = KeyboardThemes.custardPudding
        // Custard keys draw a background image in SCALE_TO_FILL mode, with both contentInsets and
        // stretchInsets set.
        val q = key(custard, KeyRole.CHARACTER, "q").decorations.single()
        assertEquals("buding_zimu_light", q.assetName)
        assertEquals(DecorationPlacement.BACKGROUND, q.placement)
        assertEquals(DecorationContentMode.SCALE_TO_FILL, q.contentMode)
        // The letter key's first inset is 1 where the number key below has -2, so contentInsets
        // differ between these two keys.
        assertEquals(EdgeInsets(1f, -2f, -2f, -2f), q.contentInsets)
        assertEquals(EdgeInsets(18f, 14f, 18f, 14f), q.stretchInsets)
        val one = key(custard, KeyRole.CHARACTER, "1", page = KeyPage.NUMBERS).decorations.single()
        assertEquals(EdgeInsets(-2f, -2f, -2f, -2f), one.contentInsets)
        val shift = key(custard, KeyRole.SHIFT)
        assertTrue(shift.contentHidden)
        // SHIFT hides its content and stacks two decorations: first a stretchable background with
        // wider stretch insets, then a fixed 44 by 28 image.
        assertEquals(listOf("buding_light", "buding_shift"), shift.assets())
        assertEquals(EdgeInsets(-2f, -5f, -2f, -4f), shift.decorations[0].contentInsets)
        assertEquals(EdgeInsets(18f, 24f, 18f, 24f), shift.decorations[0].stretchInsets)
        assertEquals(44f to 28f, shift.decorations[1].let { it.width to it.height })
        // The nine-key space key's background has insets of -4 on every side.
        assertEquals(EdgeInsets(-4f, -4f, -4f, -4f), key(custard, KeyRole.SPACE, layout = KeyLayout.NINE_KEY).decorations.single().contentInsets)
    }
}
