package com.brarevan.swords.ui

import android.content.ComponentName
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.brarevan.swords.MainActivity
import com.brarevan.swords.SwordsApp
import com.brarevan.swords.core.store.SharedDefaults
import com.brarevan.swords.core.store.UserProfileStore
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Starts MainActivity past both onboardings on fresh preferences and works its Compose screens
 * through their semantics tree, as a finger would: click a labelled node, type into a field.
 */
@OptIn(ExperimentalComposeUiApi::class)
class ListScreenDriver {
    val activity: MainActivity

    init {
        // The stores keep the preferences object of the first test's application, so it is emptied.
        SharedDefaults.shared.edit().clear().commit()
        SharedDefaults.standard.edit().clear().commit()
        UserProfileStore.completeOnboarding()
        val imm = SwordsApp.instance.getSystemService(InputMethodManager::class.java)
        val ime = ComponentName(SwordsApp.instance, "com.brarevan.swords.ime.SweetWordsIME")
        shadowOf(imm).setEnabledInputMethodInfoList(listOf(InputMethodInfo(ime.packageName, ime.className, "SweetWords", null)))
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
    }

    fun settle() = repeat(30) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }

    private fun root(view: View = activity.window.decorView): RootForTest? =
        view as? RootForTest ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }

    private fun nodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        val root = root()!!
        // Content that changed in place (a tab switch) is not laid out by the paused looper alone.
        root.measureAndLayoutForTest()
        walk(root.semanticsOwner.rootSemanticsNode)
        return out
    }

    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    fun shows(text: String) = nodes().any { n -> n.texts().any { text in it } }

    /** Clicks the enabled node labelled [text]; with [row], the one level with that row's label. */
    fun click(text: String, row: String? = null) {
        val rowTop = row?.let { r -> nodes().first { r in it.texts() }.boundsInRoot }
        val node = nodes().filter { text in it.texts() && it.config.contains(SemanticsActions.OnClick) && !it.config.contains(SemanticsProperties.Disabled) }
            .first { rowTop == null || it.boundsInRoot.center.y in rowTop.top..rowTop.bottom }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** Replaces the text of the field that holds [current] (or whose label is [current]). */
    fun type(current: String, text: String) {
        val field = nodes().first { it.config.contains(SemanticsActions.SetText) && current in it.texts() }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        settle()
    }
}
