package com.calletro.eventbus

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Hands each event published on a topic to the handlers subscribed to that topic, on the
 * publishing thread.
 */
class EventBus private constructor() {
    private val handlers = ConcurrentHashMap<String, MutableList<(Any) -> Unit>>()

    fun subscribe(topic: String, handler: (Any) -> Unit) {
        handlers.getOrPut(topic) { CopyOnWriteArrayList() }.add(handler)
    }

    fun publish(topic: String, event: Any) {
        handlers[topic]?.forEach { it(event) }
    }

    companion object {
        private val instance = EventBus()

        @JvmStatic
        fun get() = instance
    }
}
