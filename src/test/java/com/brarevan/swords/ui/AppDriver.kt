package com.brarevan.swords.ui

import android.content.ComponentName
import android.os.Looper
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.brarevan.swords.MainActivity
import com.brarevan.swords.SwordsApp
import com.brarevan.swords.clearDefaults
import com.brarevan.swords.core.store.UserProfileStore
import java.time.Duration
import kotlin.math.abs
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

/**
 * Starts MainActivity on fresh preferences (past profile onboarding and with the keyboard enabled
 * unless told otherwise) and works its screens and dialogs through their semantics, as a finger
 * would.
 */
class AppDriver(onboarded: Boolean = true, keyboardEnabled: Boolean = true) {
    private val roots = mutableListOf<ViewRootForTest>()
    val controller: ActivityController<MainActivity>
    val activity: MainActivity

    init {
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        clearDefaults()
        if (onboarded) UserProfileStore.completeOnboarding()
        enableKeyboard(keyboardEnabled)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        settle()
    }

    /** Sets whether the system lists SweetWordsIME among its enabled input methods. */
    fun enableKeyboard(enabled: Boolean) {
        val imm = SwordsApp.instance.getSystemService(InputMethodManager::class.java)
        val ime = ComponentName(SwordsApp.instance, "com.brarevan.swords.ime.SweetWordsIME")
        shadowOf(imm).setEnabledInputMethodInfoList(
            if (enabled) listOf(InputMethodInfo(ime.packageName, ime.className, "SweetWords", null)) else emptyList()
        )
    }

    /**
     * Runs the looper; lays the roots out too, as Robolectric leaves a window under a closed dialog
     * unlaid, and content that changed in place (a tab switch) is not laid out by the paused looper alone.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    fun settle() = repeat(30) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        roots.filter { it.view.isAttachedToWindow }.forEach { it.measureAndLayoutForTest() }
    }

    fun back() {
        activity.onBackPressedDispatcher.onBackPressed()
        settle()
    }

    private fun nodes(): List<SemanticsNode> =
        roots.filter { it.view.isAttachedToWindow }.flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    fun shows(text: String) = nodes().any { n -> n.texts().any { text in it } }

    /** Polling coroutines wait in real time (their delay and IO run off the looper), so this does too. */
    fun waitFor(text: String): Boolean {
        repeat(50) {
            settle()
            if (shows(text)) return true
            Thread.sleep(100)
        }
        return false
    }

    /** Clicks the enabled node whose label is exactly [text]; with [row], the one level with that row's label. */
    fun click(text: String, row: String? = null) {
        val rowBounds = row?.let { r -> nodes().first { r in it.texts() }.boundsInRoot }
        val node = nodes().first {
            text in it.texts() && it.config.contains(SemanticsActions.OnClick) && !it.config.contains(SemanticsProperties.Disabled) &&
                (rowBounds == null || it.boundsInRoot.center.y in rowBounds.top..rowBounds.bottom)
        }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** Flips the switch beside the row titled [title]. */
    fun toggle(title: String) {
        val label = nodes().first { title in it.texts() }.boundsInRoot
        val switch = nodes().filter { it.config.contains(SemanticsProperties.ToggleableState) && it.boundsInRoot.bottom > label.top }
            .minBy { abs(it.boundsInRoot.center.y - label.center.y) }
        switch.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** Replaces the text of the field that holds [current] or is labelled [current]. */
    fun type(current: String, text: String) {
        val field = nodes().first { it.config.contains(SemanticsActions.SetText) && current in it.texts() }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        settle()
    }
}
