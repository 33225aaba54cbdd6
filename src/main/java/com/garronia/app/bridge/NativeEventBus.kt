package com.garronia.app.bridge

import com.getcapacitor.JSObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * صف رویداد سراسری در سطحِ کل پوسته — مستقل از هر پلاگینِ خاص.
 *
 * هر رویداد یک **نام** + یک **JSObject** است؛ هر کس می‌تواند رویدادی را منتشر
 * کند یا مشترکِ آن شود.
 */
object NativeEventBus {

    private val subscribers = ConcurrentHashMap<String, CopyOnWriteArrayList<(JSObject) -> Unit>>()

    fun subscribe(event: String, handler: (JSObject) -> Unit) {
        // getOrPut on a ConcurrentHashMap can run the factory more than once under contention, but
        // only one list is kept for the event.
        subscribers.getOrPut(event) { CopyOnWriteArrayList() }.add(handler)
    }

    fun unsubscribe(event: String, handler: (JSObject) -> Unit) {
        subscribers[event]?.remove(handler)
    }

    /**
     * انتشارِ یک رویداد به همهٔ مشترکان.
     */
    fun publish(event: String, data: JSObject) {
        // Handlers run synchronously on the publisher's thread; the copy-on-write list lets a
        // handler unsubscribe while iteration continues over the old list.
        subscribers[event]?.forEach { it(data) }
    }
}
