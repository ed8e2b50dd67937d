// Stand-in for ML Kit text recognition, which can't be had here: process() hands the image to
// Debian's tesseract (package tesseract-ocr) as a PNG, off the caller's thread, and gives back the
// text it prints; any failure goes to the Task's failure listeners.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.io.IOException
import java.util.concurrent.CompletableFuture

/**
 * Only the full text is kept; ML Kit's Text also carries blocks, lines and their bounding boxes.
 */
class Text(val text: String)

interface TextRecognizer {
    fun process(image: InputImage): Task<Text>
}

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptions): TextRecognizer = object : TextRecognizer {
        override fun process(image: InputImage): Task<Text> = Task(CompletableFuture.supplyAsync {
            val png = File.createTempFile("ocr", ".png")
            try {
                png.outputStream().use { image.bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                val p = ProcessBuilder("tesseract", png.path, "stdout")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start()
                val out = p.inputStream.bufferedReader().use { it.readText() }
                if (p.waitFor() != 0) throw IOException("tesseract exited with ${p.exitValue()}")
                Text(out)
            } finally {
                png.delete()
            }
        })
    }
}
