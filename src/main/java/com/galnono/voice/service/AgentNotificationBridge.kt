package com.galnono.voice.service

import java.util.concurrent.CopyOnWriteArrayList

/** Hands each posted notification (app, title, text) to every subscriber. */
object AgentNotificationBridge {
    private val subscribers = CopyOnWriteArrayList<(String, String, String) -> Unit>()

    fun subscribe(listener: (String, String, String) -> Unit) {
        subscribers.addIfAbsent(listener)
    }

    fun unsubscribe(listener: (String, String, String) -> Unit) {
        subscribers.remove(listener)
    }

    fun post(app: String, title: String, text: String) = subscribers.forEach { it(app, title, text) }
}
