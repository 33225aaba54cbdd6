package com.garronia.app

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import com.garronia.app.bridge.MrBridgePlugin
import com.garronia.app.bridge.NativeEventBus
import com.garronia.app.bridge.ShakeDetector
import com.garronia.app.bridge.SharedStateStore
import com.garronia.app.cart.CartFab
import com.garronia.app.cart.CartWidgetProvider
import com.garronia.app.nav.BottomNavBar
import com.garronia.app.webupdater.WebUpdater
import com.getcapacitor.BridgeActivity
import com.getcapacitor.JSObject
import kotlin.concurrent.thread

/**
 * پوسته‌ی اصلی: وب را نشان می‌دهد و نوار پایین، دکمه‌ی سبد، تشخیص تکان، ویجت سبد و
 * به‌روزرسان بسته‌ی وب را به آن وصل می‌کند. مسیرِ `route` (از ویجت‌ها) در
 * `nav:pendingRoute` نوشته می‌شود.
 */
class MainActivity : BridgeActivity() {

    private val navBar = BottomNavBar(this)
    private val cartFab = CartFab(this)

    private val shakeDetector = ShakeDetector {
        NativeEventBus.publish(MrBridgePlugin.BRIDGE_TO_WEB, JSObject().put("type", "shake"))
    }

    private val cartListener: (String, String?) -> Unit = { key, _ ->
        if (key == CartWidgetProvider.STORE_KEY) CartWidgetProvider.refreshAll(this)
    }

    private val webReady: (JSObject) -> Unit = { WebUpdater.get(this).confirmActive() }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Plugins are registered before super.onCreate, because the bridge is built there with the
        // plugins known at that moment.
        registerPlugin(MrBridgePlugin::class.java)
        // Runs before super.onCreate, which loads the page, so the bundle chosen here is the one
        // the first load uses.
        WebUpdater.get(this).guardBeforeLoad()
        super.onCreate(savedInstanceState)

        val webView = bridge.webView
        val root = webView.parent as ViewGroup
        // The web view keeps its bottom clear of the bar, which grows by the system bar inset.
        fun keepClear(inset: Int) {
            val lp = webView.layoutParams as ViewGroup.MarginLayoutParams
            lp.bottomMargin = (navBar.heightDp * resources.displayMetrics.density).toInt() + inset
            webView.layoutParams = lp
        }
        navBar.onInsetChanged = ::keepClear
        navBar.attach(root)
        cartFab.attach(root)
        // Sets the margin before any inset arrives, so with no inset it is the bar height alone.
        keepClear(0)

        openRoute(intent)
        SharedStateStore.get(this).addListener(cartListener)
        NativeEventBus.subscribe("web:ready", webReady)
        // Kept off the main thread so the network check does not hold up start; tests wait on this
        // thread name.
        thread(name = "web-update") { WebUpdater.get(this).checkForUpdate() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of `intent` see the new route.
        setIntent(intent)
        openRoute(intent)
    }

    override fun onResume() {
        super.onResume()
        shakeDetector.start(this)
    }

    override fun onPause() {
        shakeDetector.stop()
        super.onPause()
    }

    override fun onDestroy() {
        // The store and bus outlive this activity, so its listeners are removed before it goes.
        NativeEventBus.unsubscribe("web:ready", webReady)
        SharedStateStore.get(this).removeListener(cartListener)
        cartFab.detach()
        navBar.detach()
        super.onDestroy()
    }

    /** A widget's route asks the web to go there, as a tap on the bar does. */
    private fun openRoute(intent: Intent?) {
        intent?.getStringExtra("route")?.let { SharedStateStore.get(this).set("nav:pendingRoute", it) }
    }
}
