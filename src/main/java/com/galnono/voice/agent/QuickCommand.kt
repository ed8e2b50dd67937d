package com.galnono.voice.agent

import com.galnono.voice.net.GatewayClient
import kotlinx.coroutines.CancellationException
import org.json.JSONArray

/** Streams a quick reply from the Gateway: a reply starting with `{` is an action handed to
 * dispatchQuick; anything else is chat, spoken sentence by sentence as it arrives. */
internal suspend fun quickCommand(text: String) {
    // Both early exits reset state to IDLE themselves because the finally below is not reached
    // yet.
    val s = AgentController.settings ?: run {
        AgentController.state = AgentController.State.IDLE
        AgentController.ui?.speak("Settings not ready.")
        return
    }
    val ctx = AgentController.appContext ?: run {
        AgentController.state = AgentController.State.IDLE
        AgentController.ui?.speak("Context missing.")
        return
    }
    AgentController.ui?.speak(AgentController.ACKS[AgentController.ackIndex++ % AgentController.ACKS.size])
    AgentController.ui?.status("Thinking…")
    val gw = GatewayClient(s.gatewayUrl, s.apiKey)
    val model = AgentController.classifyModel(text, s.model)
    val messages = JSONArray().apply {
        put(GatewayClient.textMessage("system",
            AgentController.QUICK_PROMPT + "\n\n" + PhoneContext.systemContext(ctx) + AgentController.notifContext()))
        AgentController.convo.forEach { put(it) }
        put(GatewayClient.textMessage("user", text))
    }
    // Recorded after messages is built, so this turn is not sent twice.
    AgentController.remember("user", text)

    val streamer = SentenceStreamer { AgentController.ui?.speakChunk(it) }
    try {
        val buf = StringBuilder()
        var kind: String? = null               // "action" | "chat", decided from the first chars
        val full = gw.chatStream(messages, model) { chunk ->
            buf.append(chunk)
            // The chunks held back while the kind was undecided go out with the one that decides it.
            var fresh = chunk
            // Kind is fixed once three characters arrive, and action replies are never streamed or
            // spoken.
            if (kind == null && buf.length >= 3) {
                kind = if (buf.trimStart().startsWith("{")) "action" else "chat"
                if (kind == "chat") AgentController.ui?.streamStart() // start the streamed reply before its chunks arrive
                fresh = buf.toString()
            }
            if (kind == "chat") {
                AgentController.ui?.streamChunk(fresh)
                streamer.feed(fresh)
            }
        }
        // A reply shorter than three characters never sets kind, so the full text decides.
        when (kind ?: if (full.trimStart().startsWith("{")) "action" else "chat") {
            "action" -> {
                AgentController.dispatchQuick(text, full)
            }
            else -> {
                // A chat reply too short to set kind was held back whole; it goes out now.
                if (kind == null) { AgentController.ui?.streamStart(); AgentController.ui?.streamChunk(full); streamer.feed(full) }
                // Speaks any trailing partial sentence the streamer still holds.
                streamer.flush()
                AgentController.remember("assistant", full)
                AgentController.ui?.streamEnd(full)
            }
        }
    } catch (e: Exception) {
        if (e is CancellationException) throw e  // stopped: nothing more is said
        AgentController.ui?.speak("Sorry, I couldn't reach my brain just now.")
    } finally {
        // Runs after chat, action dispatch, failure and stop alike.
        AgentController.state = AgentController.State.IDLE
    }
}
