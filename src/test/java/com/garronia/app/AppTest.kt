/*
 * Shared test setup: each test starts with its singletons cleared and an empty route table,
 * launches MainActivity through Robolectric, waits for named background threads, and talks to the
 * loaded page through Page. RecordingWebView collects every script the bridge evaluates, and Page
 * turns those scripts back into the JSON messages the web would receive. ShopServer answers https
 * requests for the manifest's host from a local HttpServer, so the app's network code runs against
 * routes a test sets. Subclasses call launch first, then use Page(activity).call or store(), and
 * closeActivities destroys whatever they left open.
 */
package com.garronia.app

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import com.garronia.app.bridge.SharedStateStore
import com.garronia.app.webupdater.WebUpdater
import com.getcapacitor.Bridge
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** Keeps every script that the app runs in the page, so a test can read all that reached the web. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    /**
     * Copy-on-write, so a test can read the list while scripts are still being added.
     */
    val scripts = CopyOnWriteArrayList<String>()

    /**
     * Records the script instead of running it, so nothing executes in the page and the callback
     * is never invoked.
     */
    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
    }
}

/** The shop's server: answers on 127.0.0.1 for the app's fixed https addresses on the shop's host. */
object ShopServer {
    /**
     * Maps a path to its status and body; a path missing here gets 404 with an empty body.
     */
    val routes = ConcurrentHashMap<String, Pair<Int, ByteArray>>()
    /**
     * Holds every requested path in arrival order, including those that got 404, so tests can
     * count whether a download was attempted.
     */
    val hits = CopyOnWriteArrayList<String>()
    /**
     * Port 0 lets the system pick a free port, which is read back from server.address each time a
     * connection is opened.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            hits += ex.requestURI.path
            val (status, body) = routes[ex.requestURI.path] ?: (404 to ByteArray(0))
            // A length of -1 tells HttpServer that no body follows, which the empty 404 case
            // needs; otherwise the exact length is sent.
            ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }

    init {
        // The JVM accepts only one such factory, and a second call throws an Error, so it is
        // installed once, when ShopServer is first touched; freshProcess touches it before every
        // test, so it is in place before the app opens any https connection. Returning null for
        // other protocols leaves them on their default handlers.
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(u: URL): URLConnection {
                    // Only the host of the build's manifest address is served; any other https
                    // host fails as an unknown host.
                    if (u.host != URL(BuildConfig.WEB_BUNDLE_MANIFEST_URL).host) throw UnknownHostException(u.host)
                    return URL("http", "127.0.0.1", server.address.port, u.file).openConnection()
                }
            }
        }
    }

    fun serve(path: String, status: Int, body: ByteArray) { routes[path] = status to body }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication()
    private val launched = mutableListOf<ActivityController<MainActivity>>()

    @Before
    fun freshProcess() {
        // Robolectric gives each test a new Application but keeps static fields.
        for (cls in listOf(SharedStateStore::class.java, WebUpdater::class.java)) {
            // Clears the private static instance field, so the next get(app) builds a new object
            // for this test's Application instead of returning one made for an earlier test.
            cls.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        ShopServer.routes.clear()
        ShopServer.hits.clear()
    }

    /**
     * Skips controllers that are already destroyed, because some tests destroy their own
     * activities.
     */
    @After
    fun closeActivities() = launched.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }

    /** Starts MainActivity as the home screen does, and waits for its update check. */
    fun launch(route: String? = null): ActivityController<MainActivity> {
        // setup() runs the activity through create, start, resume and visible. onCreate starts the
        // "web-update" thread, and settle then joins it.
        val intent = Intent(app, MainActivity::class.java).apply { route?.let { putExtra("route", it) } }
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also {
            launched += it
            settle("web-update")
        }
    }

    /** Waits for the app's background threads of that name, then runs what they posted. */
    fun settle(threadName: String) {
        // Joins each live thread with that name for up to 10 s. A thread that has already finished
        // is not listed, and one still running after the timeout is left running.
        Thread.getAllStackTraces().keys.filter { it.name == threadName }.forEach { it.join(10_000) }
        // Runs every task queued on the main looper, such as the widget redraw that SheetPriceSync
        // posts.
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun store() = SharedStateStore.get(app)

    /**
     * The root holds the web view, then the bar, then the cart button, and tests reach them by
     * those indexes.
     */
    fun root(activity: MainActivity) = activity.bridge.webView.parent as ViewGroup

    /** The web page: posts the web's messages and reads what came back. */
    inner class Page(private val activity: MainActivity) {
        /**
         * Feeds callback ids cb0, cb1, … so that each reply can be matched to its call.
         */
        private var nextId = 0
        private val view get() = activity.bridge.webView

        val messages: List<JSONObject>
            get() = Shadow.extract<RecordingWebView>(view).scripts.map {
                // Each recorded script is expected to be window.Capacitor.fromNative(<json>), and
                // stripping the wrapper leaves the JSON message.
                JSONObject(it.removePrefix("window.Capacitor.fromNative(").removeSuffix(")"))
            }

        fun call(method: String, options: JSONObject = JSONObject(), plugin: String = "MrBridge"): JSONObject {
            val id = "cb${nextId++}"
            // Posts through the same JavaScript interface the page uses, so the call goes through
            // Capacitor's normal plugin dispatch.
            val bridge = shadowOf(view).getJavascriptInterface("androidBridge") as Bridge
            bridge.postMessage(
                JSONObject().put("callbackId", id).put("pluginId", plugin)
                    .put("methodName", method).put("options", options).toString()
            )
            idle()
            // idle lets any reply posted to the main looper be evaluated first; single fails the
            // test if there are no replies, or several, with this id.
            return messages.single { it.optString("callbackId") == id }
        }

        /**
         * Returns the data of each event with that name, in the order sent.
         */
        fun events(name: String) = messages.filter { it.optString("eventName") == name }.map { it.getJSONObject("data") }
    }
}
