/*
 * Drives the keyboard-mode screen and the custom-messages screen through AppDriver. A picked
 * layout must land in ChineseLayoutSettings at once, and added, edited, grouped and deleted
 * phrases must match CustomMessageStore.
 */
package com.brarevan.swords.ui

import com.brarevan.swords.core.store.ChineseLayoutSettings
import com.brarevan.swords.core.store.CustomMessageStore
import com.brarevan.swords.ime.keyboard.ChineseLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "zh-w360dp-h2000dp")
class SmallScreensTest {
    @Test
    fun keyboardLayoutScreenStoresThePickedLayout() {
        val app = AppDriver()
        app.click("键盘模式")
        // Picking an option stores it straight away, with no save step.
        app.click("9键模式")
        assertEquals(ChineseLayout.NINE_KEY, ChineseLayoutSettings.layout)
        app.back()
        // Home then shows the picked layout's label.
        assertTrue(app.shows("9键模式"))
        app.click("键盘模式")
        app.click("26键模式")
        assertEquals(ChineseLayout.QWERTY, ChineseLayoutSettings.layout)
    }

    @Test
    fun customMessagesAreAddedEditedDeletedAndGrouped() {
        val app = AppDriver()
        app.click("自定义消息")
        assertTrue(app.shows("这个分组还没有短语"))
        app.click("+")
        // A field is found by its label or current text, so the empty text field is reached by its
        // label and the group field by the text it shows.
        app.type("短语文本", "晚安")
        app.type("未分组", "问候")
        app.click("保存")
        app.click("+")
        app.type("短语文本", "开会了")
        app.type("未分组", "工作")
        app.click("保存")
        // The second phrase added is listed first in the store.
        assertEquals(listOf("开会了", "晚安"), CustomMessageStore.allMessages().map { it.text })

        // Clicking a group's label filters the list to that group's phrases.
        app.click("问候")
        assertTrue(app.shows("晚安"))
        assertFalse(app.shows("开会了"))

        app.click("晚安")
        // The edit field is found by the phrase it currently holds.
        app.type("晚安", "晚安，好梦")
        app.click("保存")
        assertEquals("晚安，好梦", CustomMessageStore.messages("问候").single().text)

        // Deleting the group's last message goes back to all messages.
        app.click("删除")
        // Deleting the last phrase of a group drops that group, so only the other group remains.
        assertEquals(listOf("工作"), CustomMessageStore.allGroups())
        assertTrue(app.shows("开会了"))
    }
}
