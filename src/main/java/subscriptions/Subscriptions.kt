package subscriptions

import com.calletro.eventbus.EventBus
import com.calletro.eventbus.Subscribe

/**
 * Subscribes each public @Subscribe method of [subscriber] to the events on [topic] that are of
 * its parameter's type.
 */
fun EventBus.subscribeObject(subscriber: Any, topic: String) {
    for (method in subscriber.javaClass.methods.filter { it.isAnnotationPresent(Subscribe::class.java) }) {
        val type = method.parameterTypes.single()
        subscribe(topic) { event -> if (type.isInstance(event)) method.invoke(subscriber, event) }
    }
}
