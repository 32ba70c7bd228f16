package com.brarevan.swords.launch

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import com.brarevan.swords.KeyboardOnField
import com.brarevan.swords.MainActivity
import com.brarevan.swords.ime.keyboard.KeyDef
import com.brarevan.swords.ime.mode.AssistantMode
import com.brarevan.swords.startWorkerStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The host's part of the start: runs the app under Robolectric, draws the first screen of
 * MainActivity to target/launch/app.png, starts the keyboard service on a text field of a host
 * activity, draws the keyboard to target/launch/keyboard.png, prints what the field holds and draws
 * the AI reply panel, a mode switch away, to target/launch/assistant.png. It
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
        startWorkerStandIn()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        draw(activity.window.decorView, "app.png")

        // The keyboard is drawn at a phone's density, so its labels read at their real size.
        RuntimeEnvironment.setQualifiers("+xhdpi")
        val keyboard = KeyboardOnField()
        val service = keyboard.ime
        val field = keyboard.field
        // Types "nihao" on the keyboard, so the drawing shows its candidates; space then commits.
        "nihao".forEach { service.onKey(KeyDef.Character(it.toString())) }
        ShadowLooper.idleMainLooper()
        // The window itself stays hidden here (no window token); its input area holds the keyboard.
        val inputArea = service.window.window!!.decorView.findViewById<ViewGroup>(android.R.id.inputArea)!!
        draw(inputArea.getChildAt(0), "keyboard.png")
        service.onKey(KeyDef.Space)
        println("Text field holds: \"${field.text}\"")
        // The AI panel: a mode switch on the running keyboard.
        service.onModeSelect(AssistantMode.REPLY)
        ShadowLooper.idleMainLooper()
        draw(inputArea.getChildAt(0), "assistant.png")
    }

    private fun draw(view: View, name: String) {
        val width = view.width.takeIf { it > 0 } ?: view.resources.displayMetrics.widthPixels
        val height = view.height.takeIf { it > 0 } ?: 1920
        if (view.width == 0 || view.isLayoutRequested) {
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
