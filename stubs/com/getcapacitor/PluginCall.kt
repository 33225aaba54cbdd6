// Stand-in for the Capacitor Android runtime (com.getcapacitor). See README.md.
package com.getcapacitor

import org.json.JSONObject

/** One call from the page: its options, and the way its answer goes back. */
class PluginCall internal constructor(
    private val bridge: Bridge,
    private val callbackId: String,
    private val pluginId: String,
    private val methodName: String,
    val data: JSObject,
) {
    /** The option as a string; null when it is missing or not a string. */
    fun getString(name: String): String? = data.opt(name) as? String

    fun getObject(name: String, defaultValue: JSObject?): JSObject? =
        (data.opt(name) as? JSONObject)?.let { JSObject(it.toString()) } ?: defaultValue

    fun resolve() = resolve(JSObject())

    fun resolve(result: JSObject) = answer(true, "data", result)

    fun reject(message: String) = answer(false, "error", JSObject().put("message", message))

    private fun answer(success: Boolean, key: String, value: JSObject) {
        bridge.sendToPage(
            JSObject().put("callbackId", callbackId).put("pluginId", pluginId)
                .put("methodName", methodName).put("success", success as Any).put(key, value)
        )
    }
}
