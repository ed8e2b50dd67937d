package com.galnono.voice.voice

import java.util.Locale

/**
 * Wake-word matching on recognized speech text. The wake word must lead the utterance
 * (after an optional interjection); the trailing phrase is returned as the command.
 *
 * Speech recognition mangles "Larz" in many ways, so matching is loose on purpose. A bare
 * wake word (with nothing after it) is matched too and yields an empty command.
 */
object WakeWord {
    // Spellings the recognizer may return for "Doctor".
    private const val DOC = "(?:doctor|doctah|docta|dokta|dakta|doc|dr\\.?)"

    // Broad set of variants of "Larz", including ordinary words ("law", "last", "loss");
    // these are only accepted right after "Doctor".
    private const val LARZ = "(?:larz|lars|laws|law|last|loss|lor|lar|laz|lazz|large|larj|lartz|lard|las|lass|lasse|loz|lah|luz|laaz|laura|lora|laur|lauras)"

    // Less ambiguous variants of "Larz", accepted without a leading "Doctor".
    private const val LARZ_STRONG = "(?:larz|lars|lartz|lazz|larj|laura|laurra|lauras)"

    private val WAKE = Regex(
        "^(?:ok(?:ay)?|hey|hi|hello|yo|um|uh)?\\s*" +
        "(?:${DOC}\\s+(?:the\\s+)?${LARZ}" + "|(?:the\\s+)?${LARZ_STRONG}" + ")\\b",
        RegexOption.IGNORE_CASE,
    )

    fun matches(raw: String): Boolean = command(raw) != null

    /**
     * Extract the command text after an optional interjection (e.g. "ok", "hey", "hi", "um",
     * "uh") + the wake word. Null = not a wake match; empty string = wake word only
     * (bare opener). Strict: the wake word must lead (after optional filler) — this
     * keeps it from firing mid-sentence ("tell me laws of physics").
     */
    fun command(raw: String): String? {
        // Lowercasing with a fixed locale keeps casing the same on every device, and the command
        // comes back lowercased. Trimming lets "  hey lars" match despite leading spaces.
        val t = raw.lowercase(Locale.US).trim()
        if (t.isEmpty()) return null
        val m = WAKE.find(t)
        // WAKE is anchored with ^, so a match always starts at 0; in effect this rejects a null
        // match.
        if (m?.range?.first != 0) return null // must start (after optional filler) with the wake word
        val rest = t.substring(m.range.last + 1)
        // "Hey Lars, open mail" yields ", open mail": punctuation after the wake word is kept.
        return rest.trim()
    }
}
