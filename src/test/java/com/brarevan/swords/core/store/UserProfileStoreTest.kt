/*
 * Checks that UserProfileStore turns a saved gender, age, traits and hobbies into ordered label
 * and value facts in its snapshot. It also checks that completeOnboarding(age = 12) marks
 * onboarding done while profileAge and gender stay null.
 */
package com.brarevan.swords.core.store

import com.brarevan.swords.clearDefaults
import com.brarevan.swords.core.model.UserGender
import com.brarevan.swords.core.model.UserProfileFact
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserProfileStoreTest {
    @Before
    fun clear() = clearDefaults()

    @Test
    fun savedProfileBecomesSnapshotFacts() {
        assertTrue(UserProfileStore.snapshot.isEmpty)
        // Four traits go in but only three come out, in an order that differs from the input. Of
        // the two hobbies, the unknown one is dropped and the other becomes a single fact.
        UserProfileStore.saveProfile(UserGender.FEMALE, 25, listOf("humorous", "proactive", "kind", "curious"), listOf("cats", "nope"))
        assertEquals(
            listOf(
                UserProfileFact("性别", "女"),
                UserProfileFact("年龄", "25岁"),
                UserProfileFact("希望展现的特质", "主动、充满好奇、幽默"),
                UserProfileFact("喜好", "撸猫"),
            ),
            UserProfileStore.snapshot.facts,
        )
        UserProfileStore.completeOnboarding(age = 12)
        assertTrue(UserProfileStore.hasCompletedOnboarding)
        assertNull(UserProfileStore.profileAge)
        assertNull(UserProfileStore.gender)
    }
}
