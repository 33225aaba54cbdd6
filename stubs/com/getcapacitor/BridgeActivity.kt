// Stand-in for the Capacitor Android runtime (com.getcapacitor). See README.md.
package com.getcapacitor

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebView
import androidx.coordinatorlayout.widget.CoordinatorLayout

/** Shows the web bundle in a WebView inside a CoordinatorLayout and hosts the registered plugins. */
open class BridgeActivity : Activity() {
    private val pluginClasses = mutableListOf<Class<out Plugin>>()

    lateinit var bridge: Bridge
        private set

    /** Called before super.onCreate, which creates the plugins. */
    fun registerPlugin(plugin: Class<out Plugin>) {
        pluginClasses += plugin
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.allowFileAccess = true
        }
        setContentView(CoordinatorLayout(this).apply {
            addView(webView, CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        })
        bridge = Bridge(this, webView, pluginClasses)
    }

    /**
     * Only destroy reaches the plugins here; Capacitor also forwards pause, resume, start and stop
     * to them.
     */
    override fun onDestroy() {
        bridge.destroy()
        super.onDestroy()
    }
}
