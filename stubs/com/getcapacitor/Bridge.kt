// Stand-in for the Capacitor Android runtime (com.getcapacitor). See README.md.
package com.getcapacitor

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.File

/**
 * Joins the page and the native plugins. The page calls `androidBridge.postMessage(json)` with
 * `{callbackId, pluginId, methodName, options}`; every answer and event goes back as one JSON
 * through `window.Capacitor.fromNative(json)`.
 */
class Bridge internal constructor(
    val activity: Activity,
    val webView: WebView,
    pluginClasses: List<Class<out Plugin>>,
) {
    private val plugins: Map<String, Plugin> = pluginClasses.associate { cls ->
        val name = cls.getAnnotation(CapacitorPlugin::class.java).name
        name to cls.getDeclaredConstructor().newInstance().also { it.bridge = this; it.pluginId = name }
    }

    init {
        webView.addJavascriptInterface(this, "androidBridge")
        plugins.values.forEach { it.load() }
        webView.loadUrl(startUrl())
    }

    /** The installed web bundle that `serverBasePath` names, else the one inside the APK. */
    private fun startUrl(): String =
        activity.getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE)
            .getString("serverBasePath", null)
            ?.let { Uri.fromFile(File(it, "index.html")).toString() }
            ?: "file:///android_asset/public/index.html"

    @JavascriptInterface
    fun postMessage(json: String) {
        val message = JSObject(json)
        val pluginId = message.optString("pluginId")
        val methodName = message.optString("methodName")
        // Plugin methods run on the UI thread in this stub; Capacitor runs them on a background
        // plugin thread.
        activity.runOnUiThread {
            val options = JSObject(message.optJSONObject("options")?.toString() ?: "{}")
            val call = PluginCall(this, message.optString("callbackId"), pluginId, methodName, options)
            val plugin = plugins[pluginId] ?: return@runOnUiThread call.reject("plugin is not implemented")
            val method = plugin.javaClass.methods.firstOrNull {
                it.name == methodName && it.isAnnotationPresent(PluginMethod::class.java)
            } ?: return@runOnUiThread call.reject("method is not implemented")
            method.invoke(plugin, call)
        }
    }

    internal fun sendToPage(message: JSObject) {
        activity.runOnUiThread { webView.evaluateJavascript("window.Capacitor.fromNative($message)", null) }
    }

    internal fun destroy() = plugins.values.forEach { it.destroy() }
}
