package com.galnono.voice.agent

/** Keep each posted notification as pending context, holding at most the last 20. */
internal val notifListener: (String, String, String) -> Unit = { pkg, title, text ->
    val body =
        buildString {
            if (title.isNotBlank()) append(title)
            if (text.isNotBlank()) { if (isNotEmpty()) append(": "); append(text) }
        }.take(120)
    if (body.isNotBlank()) {
        // Nothing is queued when title and text are both blank.
        AgentController.pendingNotifs.addLast(Triple(pkg, title, text))
        // Oldest entries go first, so the 20 most recent remain.
        while (AgentController.pendingNotifs.size > 20) AgentController.pendingNotifs.removeFirst()
    }
}
