/*
 * Exercises screenshot text recognition and the image picker activity that feeds it. Test images
 * are drawn in memory, saved as PNG files in the cache directory and passed as file Uris. Results
 * come back through the single onResult callback as a text and message pair, so each test installs
 * its own callback before starting work. Native graphics mode makes the text actually render into
 * the bitmap.
 */
package com.brarevan.swords.core.ocr

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Looper
import com.brarevan.swords.ime.ImagePickerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ConversationImageOCRTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun screenshot(text: String?): Uri {
        val bitmap = Bitmap.createBitmap(900, 200, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        if (text != null) {
            canvas.drawText(text, 40f, 130f, Paint().apply { color = Color.BLACK; textSize = 80f; isAntiAlias = true })
        }
        // The file name includes the text's hash so different images do not overwrite each other;
        // a null text hashes to 0.
        val file = File(context.cacheDir, "shot-${text.hashCode()}.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    private fun recognize(uri: Uri): Pair<String?, String?> {
        var result: Pair<String?, String?>? = null
        ConversationImageOCR.onResult = { text, message -> result = text to message }
        ConversationImageOCR.recognize(context, uri)
        // The loop alternately sleeps and drains the paused main looper until the callback has
        // fired or 60 seconds pass; on timeout result is still null and the !! below fails the
        // test.
        val deadline = System.currentTimeMillis() + 60_000
        while (result == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return result!!
    }

    @Test
    fun readsChineseTextOfAScreenshot() {
        assertEquals("今天晚上一起吃饭" to null, recognize(screenshot("今天晚上一起吃饭")))
    }

    @Test
    fun blankScreenshotGivesTheNoTextMessage() {
        val (text, message) = recognize(screenshot(null))
        assertNull(text)
        assertTrue(message!!.startsWith("未识别到文字"))
    }

    @Test
    fun aCancelledRecognitionGivesItsTextToNoLaterRequest() {
        // The first request's callback ignores its result; after cancel, the blank image's request
        // must report no text, showing that the cancelled request's Chinese text is not handed to
        // the later request.
        ConversationImageOCR.onResult = { _, _ -> }
        ConversationImageOCR.recognize(context, screenshot("今天晚上一起吃饭"))
        ConversationImageOCR.cancel()
        shadowOf(Looper.getMainLooper()).idle()
        val (text, message) = recognize(screenshot(null))
        assertNull(text)
        assertTrue(message!!.startsWith("未识别到文字"))
    }

    @Test
    fun cancelledPickGivesTheCancelCallback() {
        var result: Pair<String?, String?>? = null
        ConversationImageOCR.onResult = { text, message -> result = text to message }
        val picker = Robolectric.buildActivity(ImagePickerActivity::class.java).setup().get()
        // setup() makes the picker start an activity for a result; feeding RESULT_CANCELED back
        // must call onResult with two nulls and finish the picker.
        val request = shadowOf(picker).nextStartedActivityForResult
        shadowOf(picker).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null to null, result)
        assertTrue(picker.isFinishing)
    }

    @Test
    fun aRecreatedPickerWaitsForThePickerItLaunched() {
        var result: Pair<String?, String?>? = null
        ConversationImageOCR.onResult = { text, message -> result = text to message }
        // recreate() destroys and rebuilds the activity; the rebuilt one must start no second
        // picker yet still handle the result of the one started before recreation.
        val controller = Robolectric.buildActivity(ImagePickerActivity::class.java).setup().recreate()
        val picker = controller.get()
        val request = shadowOf(picker).nextStartedActivityForResult
        assertNull("no second picker", shadowOf(picker).nextStartedActivityForResult)
        shadowOf(picker).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null to null, result)
        assertTrue(picker.isFinishing)
    }
}
