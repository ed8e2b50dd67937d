// Stand-in for Chaquopy's PyApplication, which can't be had here: the application class that
// starts Python, as the manifest names it.
package com.chaquo.python.android

import android.app.Application
import com.chaquo.python.Python

open class PyApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Python.start(AndroidPlatform(this))
    }
}
