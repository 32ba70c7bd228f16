/*
 * Runs Chinese text recognition on an image from a content URI off the main thread and hands the
 * outcome to a one-shot callback on the main thread. recognize decodes a downscaled bitmap on a
 * single worker thread, waits there for ML Kit, then posts to the main looper. The generation
 * counter, shared with cancel, decides there whether the result is still wanted. Callers set
 * onResult before calling recognize.
 */
package com.brarevan.swords.core.ocr

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.max

object ConversationImageOCR {
    /**
     * One thread runs requests in submission order, so recognizeBlocking can block it without work
     * overlapping.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Called on the main thread with (text, null) on success, (null, message) when nothing was
     * read, or (null, null) after cancel.
     */
    @Volatile
    var onResult: ((String?, String?) -> Unit)? = null
    /** Counts requests and cancels; a result is delivered only while its request is the newest. */
    private var generation = 0
    /**
     * Longest edge in pixels kept after decoding; larger images are scaled down to fit.
     */
    private const val MAX_PIXEL_SIZE = 2400

    fun recognize(context: Context, uri: Uri) {
        val applicationContext = context.applicationContext
        val request = ++generation
        executor.execute {
            // Any decoding or recognition exception becomes null, as does text that is blank after
            // trimming, so both reach the callback as the same fixed message.
            val text = runCatching {
                recognizeBlocking(decodeSampled(applicationContext, uri))
            }.getOrNull()?.trim()?.takeIf { it.isNotEmpty() }
            mainHandler.post {
                // The callback is cleared before it runs, so each registration gets at most one
                // result. After cancel or a newer request, the result is dropped.
                if (request != generation) return@post
                val callback = onResult ?: return@post
                onResult = null
                if (text == null) {
                    callback(null, "未识别到文字，请换一张更清晰的截图")
                } else {
                    callback(text, null)
                }
            }
        }
    }

    fun cancel() {
        // Bumping the counter makes any in-flight result fail its generation check; the posted
        // block then tells the waiting callback about the cancel.
        generation++
        mainHandler.post {
            onResult?.invoke(null, null)
            onResult = null
        }
    }

    private fun decodeSampled(context: Context, uri: Uri): Bitmap {
        val source = ImageDecoder.createSource(context.contentResolver, uri)
        return ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
            val width = info.size.width
            val height = info.size.height
            val longEdge = max(width, height)
            if (longEdge > MAX_PIXEL_SIZE) {
                // Example: 3000x1500 gives ratio 0.8 and a target of 2400x1200, keeping the aspect
                // ratio and truncating to whole pixels.
                val ratio = MAX_PIXEL_SIZE.toFloat() / longEdge
                decoder.setTargetSize((width * ratio).toInt(), (height * ratio).toInt())
            }
        }
    }

    private fun recognizeBlocking(bitmap: Bitmap): String? {
        val recognizer = TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build())
        return try {
            val latch = CountDownLatch(1)
            var result: String? = null
            recognizer.process(InputImage.fromBitmap(bitmap, 0))
                .addOnSuccessListener { result = it.text }
                .addOnFailureListener { result = null }
                .addOnCompleteListener { latch.countDown() }
            // The listeners run on another thread; the latch holds this call until completion or
            // 15 seconds, after which whatever result holds is returned.
            latch.await(15, TimeUnit.SECONDS)
            result
        } finally {
            // A recognizer is created per call and closed here even if waiting throws.
            recognizer.close()
        }
    }
}
