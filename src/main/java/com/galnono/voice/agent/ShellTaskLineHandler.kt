package com.galnono.voice.agent

/** Logs each output line to the UI and accumulates it in [out]. */
internal fun shellTaskLineHandler(out: StringBuilder): (String) -> Unit = { line ->
    AgentController.ui?.log(line)
    out.appendLine(line)
}
