/*
 * Sends one photo with a fixed prompt to the gateway's vision model, speaks the reply and records
 * the exchange in AgentController's history; the agent state returns to IDLE on every exit path.
 */
package com.galnono.voice.agent

import com.galnono.voice.net.GatewayClient
import org.json.JSONArray

/**
 * Analyze a base64-encoded photo with a vision-capable model, then
 * speak the description.
 */
suspend fun submitPhoto(base64: String) {
    val s = AgentController.settings
    // Without settings there is no gateway to call, so it resets to IDLE before any speech.
    if (s == null) { AgentController.state = AgentController.State.IDLE; return }
    val client = GatewayClient(s.gatewayUrl, s.apiKey)
    AgentController.ui?.speak("Let me look at that.")
    try {
        val messages = JSONArray().apply {
            put(GatewayClient.visionMessage(
                "What do you see in this image? Describe it concisely and speak naturally as Dr Larz.",
                base64))
        }
        val reply = client.chat(messages, s.visionModel)
        // History stores a photo marker, not the base64 data.
        AgentController.remember("user", "📷 [photo]")
        AgentController.remember("assistant", reply)
        AgentController.ui?.speak(reply)
    } catch (e: Exception) {
        AgentController.ui?.speak("I couldn't read that photo.")
    } finally {
        AgentController.state = AgentController.State.IDLE
    }
}
