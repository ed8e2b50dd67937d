package com.galnono.voice.agent

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A persistent working directory so `cd` actually sticks across commands. */
object Shell {
    private const val CWD_MARK = "__LARZ_CWD__:"

    @Volatile private var cwd: File? = null

    /** Point the working directory back at [base]. */
    fun reset(base: File) { cwd = base }

    private fun dir(base: File): File = cwd?.takeIf { it.isDirectory } ?: base.also {
        it.mkdirs(); cwd = it
    }

    /** Short name of the current working directory, for the prompt. */
    fun prompt(base: File): String = dir(base).name

    /** Run one command (off the main thread). onLine gets stdout+stderr; lines starting
     *  with CWD_MARK carry the shell's directory and update the tracked one instead of
     *  being passed on. Returns the exit code, or -1 on error. */
    suspend fun run(base: File, cmd: String, onLine: (String) -> Unit): Int = withContext(Dispatchers.IO) {
        base.mkdirs()
        val work = dir(base)

        // Special-case: `python <arg>` / `python3 <arg>` is handled by PythonRunner
        // instead of the shell, either as inline code or as a file under the working dir.
        val t = cmd.trim()
        if (t.startsWith("python ") || t.startsWith("python3 ")) {
            var arg = t.substringAfter(' ').trim()
            val out = if (arg.startsWith("-c")) {
                arg = arg.removePrefix("-c").trim()
                PythonRunner.runCode(arg.trim('"', '\''))
            } else {
                PythonRunner.runFile(File(work, arg).absolutePath)
            }
            out.lineSequence().forEach(onLine)
            return@withContext 0
        }

        try {
            // The command is passed to the shell as an argument; directory-marker lines
            // in its output update the tracked directory.
            val script = cmd + "\n__rc=\$?; echo \"$CWD_MARK\$PWD\"; exit \$__rc"
            val p = ProcessBuilder("sh", "-c", script)
                .directory(work).redirectErrorStream(true).start()
            p.inputStream.bufferedReader().use { r ->
                r.lineSequence().forEach { line ->
                    if (line.startsWith(CWD_MARK)) {
                        val nd = File(line.removePrefix(CWD_MARK))
                        if (nd.isDirectory) cwd = nd
                    } else onLine(line)
                }
            }
            p.waitFor()
        } catch (e: Exception) {
            onLine("error: ${e.message}")
            -1
        }
    }

}
