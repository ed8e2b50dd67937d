package com.galnono.voice.agent

/**
 * Turns a streamed token sequence into speakable phrases. Once the buffer holds at
 * least MIN_CHARS, it is cut after each BOUNDARY match and every non-blank piece is
 * handed to onSentence; flush() emits whatever is left.
 */
internal class SentenceStreamer(private val onSentence: (String) -> Unit) {
    private val buf = StringBuilder()
    private val BOUNDARY = Regex("[.!?]+\\s")
    private val MIN_CHARS = 18
    fun feed(chunk: String) {
        buf.append(chunk)
        while (buf.length >= MIN_CHARS) {
            val m = BOUNDARY.find(buf) ?: break
            val cut = m.range.last + 1
            val s = buf.substring(0, cut).trim()
            buf.delete(0, cut)
            if (s.isNotBlank()) onSentence(s)
        }
    }
    fun flush() {
        val s = buf.toString().trim()
        if (s.isNotBlank()) onSentence(s)
        buf.clear()
    }
}
