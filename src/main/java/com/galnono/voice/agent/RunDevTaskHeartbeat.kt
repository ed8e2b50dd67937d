package com.galnono.voice.agent

import kotlinx.coroutines.delay

/** Speaks a rotating "still working" cue every 30s until cancelled. */
internal suspend fun runDevTaskHeartbeat() {
    val cues = listOf("Still working on it.", "Almost there, hang on.", "Nearly done.")
    var i = 0
    while (true) {
        // The delay comes first, so the first cue plays only after 30s.
        delay(30_000)
        AgentController.ui?.speak(cues[i++ % cues.size])
    }
}
