package com.galnono.voice.agent

import java.util.Locale

import org.json.JSONObject

/**
 * A single structured action the model asked us to take, parsed from its JSON reply.
 */
data class Action(val type: String, val json: JSONObject) {
    fun s(key: String, def: String = ""): String = json.optString(key, def)
    fun i(key: String, def: Int = -1): Int = json.optInt(key, def)
    fun b(key: String, def: Boolean = false): Boolean = json.optBoolean(key, def)
    /**
     * True for any present non-null value, not only integers.
     */
    fun hasInt(key: String): Boolean = json.has(key) && !json.isNull(key)
    val say: String get() = json.optString("say", "")
    val confirm: Boolean get() = json.optBoolean("confirm", false)

    companion object {
        /**
         * Extract the JSON action object from a model reply. Tolerant of the JSON being wrapped
         * in prose or ``` fences. Returns null if there's no parseable action.
         */
        fun fromReply(reply: String): Action? {
            // Spans first '{' to last '}' so nested objects stay whole; stray braces in
            // surrounding prose break the parse and yield null.
            val start = reply.indexOf('{')
            val end = reply.lastIndexOf('}')
            if (start < 0 || end <= start) return null
            return try {
                val obj = JSONObject(reply.substring(start, end + 1))
                // Prefers "action", falls back to "type"; ROOT keeps lowercasing
                // locale-independent, so "EDIT" never becomes "edıt" under Turkish.
                val type = obj.optString("action", obj.optString("type", ""))
                    .trim().lowercase(Locale.ROOT)
                if (type.isEmpty()) null else Action(type, obj)
            } catch (_: Exception) {
                null
            }
        }
    }
}
