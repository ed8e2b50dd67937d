// Stand-in for ML Kit's InputImage, which can't be had here: it holds the bitmap for the
// stand-in recognizer (TextRecognition.kt), which reads it upright.
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(val bitmap: Bitmap) {
    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage = InputImage(bitmap)
    }
}
