package com.galnono.voice.agent

/**
 * Heuristic: does this utterance require DOING something on the phone,
 * or is it a conversational question we can answer directly?
 */
object Brain {
    /**
     * Keywords must stand as whole words, so "type" matches "type it" but not "typed".
     */
    private val TASK = Regex(
        "\\b(open|launch|close|reopen|tap|click|press|long ?press|type|enter|paste|" +
        "send|message|text|whats ?app|telegram|email|e-?mail|call|dial|scroll|swipe|" +
        "go to|navigate|back|home screen|recent apps|notification|settings?|turn on|turn off|" +
        "enable|disable|switch on|switch off|play|pause|skip|mute|volume|brightness|" +
        "wi-?fi|bluetooth|airplane|torch|flashlight|screenshot|camera|take a (photo|picture)|" +
        "alarm|timer|reminder|search for|look up|find me|download|install|uninstall|delete|" +
        "remove|clear|reply|forward|share|copy|select|scroll down|scroll up|" +
        "book|order|buy|purchase|pay|transfer|withdraw|add (a |an )?(contact|event|note)|" +
        "create (a |an )?)\\b",
        RegexOption.IGNORE_CASE)

    /**
     * One keyword anywhere is enough, so "text books" counts as a task. Empty text gives false.
     */
    fun isPhoneTask(text: String): Boolean = TASK.containsMatchIn(text)
}
