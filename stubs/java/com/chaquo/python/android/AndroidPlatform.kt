// Stand-in for Chaquopy's AndroidPlatform, which can't be had here: it points Python at the app's
// Python folder, src/main/python under the working directory.
package com.chaquo.python.android

import android.content.Context
import java.io.File

class AndroidPlatform(context: Context) {
    /**
     * Chaquopy uses the context to find the app's files; here it is ignored, and the path resolves
     * against the working directory.
     */
    val pythonDir = File("src/main/python").absoluteFile
}
