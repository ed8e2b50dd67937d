// Stand-in for Chaquopy, which can't be had here: getModule(name).callAttr(function, args) runs
// the machine's python3, which imports the module from the app's Python folder (src/main/python),
// calls the function with the arguments and hands back str() of what it returns. A Python error
// becomes an exception, as in Chaquopy.
package com.chaquo.python

import com.chaquo.python.android.AndroidPlatform
import java.io.File
import org.json.JSONArray

class Python private constructor(private val pythonDir: File) {
    /**
     * Chaquopy's getModule imports at once and throws if the module is missing; here only the name
     * is kept, and the import happens at each callAttr in a new python3.
     */
    fun getModule(name: String): PyObject = PyObject(pythonDir, name, null)

    companion object {
        private var instance: Python? = null

        @JvmStatic
        fun start(platform: AndroidPlatform) {
            if (instance == null) instance = Python(platform.pythonDir)
        }

        @JvmStatic
        fun getInstance(): Python = instance ?: throw IllegalStateException("Python is not started")
    }
}

class PyObject internal constructor(private val pythonDir: File, private val module: String, private val value: String?) {
    fun callAttr(name: String, vararg args: Any?): PyObject {
        val p = ProcessBuilder("python3", "-c", CALL, pythonDir.path, module, name).start()
        p.outputStream.use { it.write(JSONArray(args.toList()).toString().toByteArray()) }
        val out = p.inputStream.bufferedReader().use { it.readText() }
        val err = p.errorStream.bufferedReader().use { it.readText() }
        if (p.waitFor() != 0) throw RuntimeException(err.trim().lines().last())
        return PyObject(pythonDir, module, out)
    }

    override fun toString(): String = value ?: "<module '$module'>"

    private companion object {
        const val CALL = "import sys, json, importlib\n" +
            "sys.path.insert(0, sys.argv[1])\n" +
            "result = getattr(importlib.import_module(sys.argv[2]), sys.argv[3])(*json.load(sys.stdin))\n" +
            "sys.stdout.write(str(result))"
    }
}
