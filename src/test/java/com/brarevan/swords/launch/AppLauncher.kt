package com.brarevan.swords.launch

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.inputmethodservice.InputMethodService
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.EditText
import com.brarevan.swords.MainActivity
import com.brarevan.swords.ime.mode.AssistantMode
import com.brarevan.swords.ime.view.ImeRootView
import com.brarevan.swords.ime.view.KeyboardView
import com.brarevan.swords.stubs.AndroidKeyStoreStandIn
import com.brarevan.swords.stubs.WorkerStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The host's part of the start: runs the app under Robolectric, draws the first screen of
 * MainActivity to target/launch/app.png, starts the keyboard service on a text field of a host
 * activity, draws the keyboard to target/launch/keyboard.png and prints what the field holds. It
 * starts the stand-ins of stubs/ first: the device keystore and the AI worker.
 * Left out of the plain test run; README names the command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    private val out = File("target/launch").apply { mkdirs() }

    @Test
    fun launch() {
        // The host's stand-ins: the device keystore and the AI worker on a loopback port.
        AndroidKeyStoreStandIn.install()
        val worker = WorkerStandIn().start()
        System.setProperty("swords.worker.baseUrl", worker.baseUrl)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        draw(activity.window.decorView, "app.png")

        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val field = EditText(host)
        host.setContentView(field)
        field.requestFocus()
        val editorInfo = EditorInfo()
        val connection = field.onCreateInputConnection(editorInfo)
        // Looked up by name while the keyboard service is still out of the build (see pom.xml).
        val serviceClass = runCatching {
            Class.forName("com.brarevan.swords.ime.SweetWordsIME").asSubclass(InputMethodService::class.java)
        }.getOrElse {
            draw(host.window.decorView, "keyboard.png")
            println("The keyboard service is not in the build yet. Text field holds: \"${field.text}\"")
            return
        }
        val service = Robolectric.buildService(serviceClass).create().get()
        (service.onCreateInputMethodInterface() as InputMethod).startInput(connection, editorInfo)
        service.onStartInputView(editorInfo, false)
        ShadowLooper.idleMainLooper()
        draw(service.window.window!!.decorView, "keyboard.png")
        println("Text field holds: \"${field.text}\"")
        // The AI panel: a mode switch on the running keyboard.
        (service as KeyboardView.Listener).onModeSelect(AssistantMode.REPLY)
        ShadowLooper.idleMainLooper()
        // The panel is drawn through the input view itself: the IME window's input frame stays
        // hidden under Robolectric.
        draw(generateSequence(listOf<View>(service.window.window!!.decorView)) { level ->
            level.flatMap { (it as? ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) }.orEmpty() }
                .ifEmpty { null }
        }.flatten().first { it is ImeRootView }, "assistant.png")
    }

    private fun draw(view: View, name: String) {
        val width = view.width.takeIf { it > 0 } ?: 1080
        val height = view.height.takeIf { it > 0 } ?: 1920
        if (view.width == 0) {
            view.measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST),
            )
            view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        }
        val bitmap = Bitmap.createBitmap(width, maxOf(1, view.height), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File(out, name).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Drew ${File(out, name).path}")
    }
}
