package com.galnono.voice.agent

/** `(app, title, text)` -> one line of pending-notification context. */
internal val notifContextLine: (Triple<String, String, String>) -> CharSequence = { n ->
    "  - ${n.first}: ${listOf(n.second, n.third).filter { it.isNotBlank() }.joinToString(": ")}"
}
