// Stand-in for ML Kit's text recognition, which no registry here serves. It hands the image to
// Debian's tesseract (packages tesseract-ocr and tesseract-ocr-chi-sim) and returns what it reads.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Matrix
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Only the whole text; ML Kit's Text also gives blocks, lines and their bounds.
 */
class Text(val text: String)

interface TextRecognizer : AutoCloseable {
    fun process(image: InputImage): Task<Text>
    override fun close()
}

object TextRecognition {
    fun getClient(options: ChineseTextRecognizerOptions): TextRecognizer = TesseractRecognizer(options.tesseractLanguages)
}

private class TesseractRecognizer(private val languages: String) : TextRecognizer {
    /**
     * Reads the image before returning, on the calling thread; ML Kit returns at once and
     * completes the task later.
     */
    override fun process(image: InputImage): Task<Text> = Task.of {
        val bitmap = if (image.rotationDegrees == 0) image.bitmap else Bitmap.createBitmap(
            image.bitmap, 0, 0, image.bitmap.width, image.bitmap.height,
            Matrix().apply { postRotate(image.rotationDegrees.toFloat()) }, true,
        )
        val input = File.createTempFile("ocr", ".png")
        try {
            input.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val process = ProcessBuilder("tesseract", input.path, "stdout", "-l", languages, "--psm", "6")
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
            val output = process.inputStream.bufferedReader().readText()
            if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
                throw IOException("tesseract failed")
            }
            Text(joinHanzi(output))
        } finally {
            input.delete()
        }
    }

    override fun close() = Unit

    /** Tesseract puts spaces between Chinese characters; the text keeps only its line breaks. */
    private fun joinHanzi(output: String): String = output.lines()
        .map { it.replace(Regex("(?<=[\\p{IsHan}，。！？、])\\s+|\\s+(?=[\\p{IsHan}，。！？、])"), "").trim() }
        .filter { it.isNotEmpty() }
        .joinToString("\n")
}
