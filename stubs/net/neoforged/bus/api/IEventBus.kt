// Stand-in for NeoForge's event bus: listeners by event class, called in order on post.
package net.neoforged.bus.api

import java.util.function.Consumer

open class Event

class IEventBus {
    private val listeners = mutableListOf<Pair<Class<*>, Consumer<Event>>>()

    @Suppress("UNCHECKED_CAST")
    fun <T : Event> addListener(type: Class<T>, listener: Consumer<T>) {
        listeners += type to (listener as Consumer<Event>)
    }

    fun post(event: Event): Event = event.also { listeners.filter { (type) -> type.isInstance(event) }.forEach { it.second.accept(event) } }

    /** Drops every listener, for a new start of the stand-in server. */
    fun clear() = listeners.clear()
}
