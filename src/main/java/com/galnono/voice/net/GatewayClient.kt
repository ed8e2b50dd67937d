package com.galnono.voice.net

import com.galnono.voice.agent.SentenceStreamer
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Client for an OpenAI-style chat-completions gateway: POST {baseUrl}/v1/chat/completions. */
class GatewayClient(
    private val baseUrl: String,
    private val apiKey: String,
    private val timeoutSec: Int = 60,
) {
    companion object {
        fun textMessage(role: String, content: String): JSONObject =
            JSONObject().put("role", role).put("content", content)

        /** A user message holding the text and the JPEG as a base64 data URL. */
        fun visionMessage(text: String, base64: String): JSONObject = JSONObject()
            .put("role", "user")
            .put("content", JSONArray()
                .put(JSONObject().put("type", "text").put("text", text))
                .put(JSONObject().put("type", "image_url")
                    .put("image_url", JSONObject().put("url", "data:image/jpeg;base64,$base64"))))
    }

    /** One completion; returns choices[0].message.content. */
    suspend fun chat(messages: JSONArray, model: String): String = withContext(Dispatchers.IO) {
        val body = post(messages, model, false).inputStream.bufferedReader().use { it.readText() }
        JSONObject(body).getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content")
    }

    /** Streams the completion, handing each content delta to onChunk; returns the whole text. */
    suspend fun chatStream(messages: JSONArray, model: String, onChunk: (String) -> Unit): String =
        stream(messages, model, onChunk) {}

    /** Streams a quick reply: system prompt, history, then the user's text; content is also cut
     *  into sentences for onSentence, and reasoning deltas go to onThink. */
    suspend fun streamQuickCommand(
        systemPrompt: String,
        history: List<JSONObject>,
        userText: String,
        model: String,
        onChunk: (String) -> Unit,
        onSentence: (String) -> Unit,
        onThink: (String) -> Unit,
    ): String {
        val messages = JSONArray().put(textMessage("system", systemPrompt))
        history.forEach { messages.put(it) }
        messages.put(textMessage("user", userText))
        val streamer = SentenceStreamer(onSentence)
        val full = stream(messages, model, { onChunk(it); streamer.feed(it) }, onThink)
        streamer.flush()
        return full
    }

    private suspend fun stream(
        messages: JSONArray,
        model: String,
        onChunk: (String) -> Unit,
        onThink: (String) -> Unit,
    ): String = withContext(Dispatchers.IO) {
        val full = StringBuilder()
        post(messages, model, true).inputStream.bufferedReader().use { reader ->
            for (line in reader.lineSequence()) {
                if (!line.startsWith("data:")) continue
                val data = line.removePrefix("data:").trim()
                if (data == "[DONE]") break
                val delta = JSONObject(data).optJSONArray("choices")?.optJSONObject(0)?.optJSONObject("delta") ?: continue
                if (!delta.isNull("reasoning_content")) onThink(delta.getString("reasoning_content"))
                if (!delta.isNull("content")) {
                    val chunk = delta.getString("content")
                    full.append(chunk)
                    onChunk(chunk)
                }
            }
        }
        full.toString()
    }

    private fun post(messages: JSONArray, model: String, stream: Boolean): HttpURLConnection {
        val conn = URL("$baseUrl/v1/chat/completions").openConnection() as HttpURLConnection
        conn.connectTimeout = timeoutSec * 1000
        conn.readTimeout = timeoutSec * 1000
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        if (apiKey.isNotBlank()) conn.setRequestProperty("Authorization", "Bearer $apiKey")
        val body = JSONObject().put("model", model).put("messages", messages)
        if (stream) body.put("stream", true)
        conn.outputStream.use { it.write(body.toString().toByteArray()) }
        val code = conn.responseCode
        if (code !in 200..299) {
            val err = conn.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
            throw IOException("gateway answered $code: ${err.take(200)}")
        }
        return conn
    }
}
