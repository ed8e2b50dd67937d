/*
 * Passes a file path or code string to functions of the Python module "runner" via Chaquopy,
 * returning their text or "python error:" plus the message.
 */
package com.galnono.voice.agent

import com.chaquo.python.Python

/** Runs .py files / snippets on-device via Chaquopy. */
object PythonRunner {
    fun runFile(absPath: String): String = try {
        Python.getInstance().getModule("runner").callAttr("run_file", absPath).toString()
    } catch (e: Exception) { "python error: ${e.message}" }

    fun runCode(code: String): String = try {
        Python.getInstance().getModule("runner").callAttr("run_code", code).toString()
    } catch (e: Exception) { "python error: ${e.message}" }
}
