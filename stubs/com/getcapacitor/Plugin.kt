// Stand-in for the Capacitor Android runtime (com.getcapacitor). See README.md.
package com.getcapacitor

import android.content.Context

/** Base of a native plugin; the bridge creates it, hands it its context and loads it. */
open class Plugin {
    internal lateinit var bridge: Bridge
    internal lateinit var pluginId: String

    val context: Context get() = bridge.activity

    /** Sends an event to the page's listeners of this plugin. */
    protected fun notifyListeners(eventName: String, data: JSObject) {
        // Always sent here; Capacitor drops events that no page listener is waiting for.
        bridge.sendToPage(JSObject().put("pluginId", pluginId).put("eventName", eventName).put("data", data))
    }

    open fun load() {}

    protected open fun handleOnDestroy() {}

    internal fun destroy() = handleOnDestroy()
}
