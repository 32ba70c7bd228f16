/*
 * Launches the main activity under Robolectric and checks that it comes up without finishing and
 * that the application singleton is set.
 */
package com.brarevan.swords

import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launchesMainActivity() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertFalse(activity.isFinishing)
        assertNotNull(SwordsApp.instance)
    }
}
