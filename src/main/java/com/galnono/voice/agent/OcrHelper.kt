/*
 * Turns a bitmap into its recognized text by wrapping ML Kit's callback-based Latin recognizer in
 * a suspending call; one recognizer is built lazily and reused.
 */
package com.galnono.voice.agent

import android.graphics.Bitmap
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/** Extracts on-screen text from a bitmap using on-device ML Kit OCR. */
object OcrHelper {
    private val recognizer: TextRecognizer by lazy {
        TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    }

    /**
     * A failure resumes with an empty string instead of throwing, and the isActive checks skip
     * resuming once the caller is cancelled.
     */
    suspend fun extractText(bitmap: Bitmap): String = suspendCancellableCoroutine { cont ->
        val image = InputImage.fromBitmap(bitmap, 0)
        recognizer.process(image)
            .addOnSuccessListener { result ->
                // Return all recognized text, trimmed.
                if (cont.isActive) cont.resume(result.text.trim())
            }
            .addOnFailureListener { if (cont.isActive) cont.resume("") }
    }
}
