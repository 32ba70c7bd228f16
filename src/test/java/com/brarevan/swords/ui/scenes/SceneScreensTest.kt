/*
 * Drives the chat-partner scene screens through AppDriver. It checks that customisations persist
 * on leaving and clear on reset, that created and cloned scenes reach PolishSceneSelectionStore,
 * and that a saved reorder keeps "general" first.
 */
package com.brarevan.swords.ui.scenes

import com.brarevan.swords.core.model.PolishSceneCustomization
import com.brarevan.swords.core.store.PolishSceneSelectionStore
import com.brarevan.swords.ui.AppDriver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "zh-w360dp-h2000dp")
class SceneScreensTest {
    /**
     * single throws unless exactly one scene has the name, so a duplicate name fails the test.
     */
    private fun scene(name: String) = PolishSceneSelectionStore.allScenes().single { it.name == name }

    @Test
    fun sceneCustomisationIsKeptAndReset() {
        val app = AppDriver()
        app.click("聊天对象")
        app.click("恋人")
        app.type("称呼", "宝贝")
        // Leaving by the back arrow stores the customisation: only the appellation is set and
        // every other field keeps its default.
        app.click("‹")
        assertEquals(PolishSceneCustomization(appellation = "宝贝"), PolishSceneSelectionStore.customization("partner"))

        app.click("聊天对象")
        app.click("恋人")
        assertTrue(app.shows("宝贝"))
        app.type("背景补充", "最近在备考")
        // Reset clears the whole stored customisation, including text typed just before it.
        app.click("重置")
        assertEquals(PolishSceneCustomization(), PolishSceneSelectionStore.customization("partner"))
        // The fields show the emptied customisation, not the old text.
        assertFalse(app.shows("宝贝") || app.shows("最近在备考"))
    }

    @Test
    fun editorCreatesAndClonesScenes() {
        val app = AppDriver()
        app.click("聊天对象")
        app.click("创建")
        app.type("名称", "网友")
        app.type("摘要", "网上认识的朋友")
        app.type("语气指导", "轻松随意")
        app.click("保存对象")
        val created = scene("网友")
        // A newly created scene is added to the selection as well.
        assertTrue(created.id in PolishSceneSelectionStore.selectedIDs())

        app.click("聊天对象")
        app.click("领导")
        // The appellation typed before cloning must carry to the clone, along with the source
        // scene's guidance.
        app.type("称呼", "王总")
        app.click("克隆")
        app.type("名称", "大领导")
        app.click("保存对象")
        val clone = scene("大领导")
        assertEquals(scene("领导").guidance, clone.guidance)
        assertEquals("王总", PolishSceneSelectionStore.customization(clone.id).appellation)
    }

    @Test
    fun managingScenesReordersAndSavesWithGeneralFirst() {
        val app = AppDriver()
        app.click("聊天对象")
        app.click("管理")
        // One row moves up and another moves down, and after saving "general" still leads,
        // followed by partner, boss and friend.
        app.click("\u2191", row = "恋人")
        app.click("\u2193", row = "好友")
        app.click("保存")
        assertEquals(listOf("general", "partner", "boss", "friend"), PolishSceneSelectionStore.selectedIDs().toList())
    }
}
