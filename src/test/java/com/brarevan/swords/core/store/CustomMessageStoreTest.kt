/*
 * Tests the custom message store's add, update and delete, its newest-first order and group list,
 * and that creation times survive saving.
 */
package com.brarevan.swords.core.store

import org.junit.Assert.assertEquals
import com.brarevan.swords.clearDefaults
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CustomMessageStoreTest {
    @Before
    fun clear() = clearDefaults()

    @Test
    fun addUpdateDeleteKeepNewestFirst() {
        val first = CustomMessageStore.add(" 早安 ", listOf(" 问候 ", " "), "日常")
        // The 5 ms pause gives the second message a later creation time, so the newest-first order
        // is deterministic.
        Thread.sleep(5)
        val second = CustomMessageStore.add("晚安")
        assertEquals(listOf(second, first), CustomMessageStore.allMessages())

        CustomMessageStore.update(first.id, "早上好", emptyList(), "日常")
        val updated = CustomMessageStore.allMessages().last()
        assertEquals(first.copy(text = "早上好", tags = emptyList()), updated)
        // The second message, added without a group, contributes the 未分组 entry, listed ahead of
        // 日常.
        assertEquals(listOf("未分组", "日常"), CustomMessageStore.allGroups())

        CustomMessageStore.delete(second.id)
        assertEquals(listOf(updated), CustomMessageStore.allMessages())
    }

    @Test
    fun messagesSavedInTheMillisecondTheyAreMadeKeepTheirDate() {
        // Quick adds: many are saved in the same millisecond as created, when createdAt equals its default.
        val added = List(30) { CustomMessageStore.add("m$it") }
        assertEquals(added.map { it.createdAt }.toSet(), CustomMessageStore.allMessages().map { it.createdAt }.toSet())
    }
}
