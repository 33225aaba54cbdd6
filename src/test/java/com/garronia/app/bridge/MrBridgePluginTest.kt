/*
 * Calls the MrBridge plugin the way the page does and checks the JSON replies and events: state
 * that is set, read and listed, rejection of bad or unknown calls, events passed both ways through
 * NativeEventBus, and openStore trying the stores in turn. Replies are matched by callback id, and
 * events are read, in order, from every script the page received.
 */
package com.garronia.app.bridge

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import com.garronia.app.AppTest
import com.getcapacitor.JSObject
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MrBridgePluginTest : AppTest() {

    @Test
    fun webSetsAndReadsStateAndHearsEveryChange() {
        val page = Page(launch().get())
        // A reply counts as accepted when success is true.
        assertTrue(page.call("setState", JSONObject().put("key", "k").put("value", "v")).getBoolean("success"))
        assertEquals("v", page.call("getState", JSONObject().put("key", "k")).getJSONObject("data").getString("value"))
        assertEquals("v", page.call("getAllState").getJSONObject("data").getJSONObject("state").getString("k"))
        // A native set is heard too, and the web's own earlier set also produced a stateChange, so
        // the page hears both changes in order.
        store().set("k", "native")
        assertEquals(listOf("v", "native"), page.events("stateChange").map { it.getString("value") })
    }

    @Test
    fun setStateRejectsMissingKeyOrValueAndUnknownCallsAreRejected() {
        val page = Page(launch().get())
        // A missing key and a missing value are each rejected, and neither emits a stateChange.
        assertFalse(page.call("setState", JSONObject().put("value", "v")).getBoolean("success"))
        assertFalse(page.call("setState", JSONObject().put("key", "k")).getBoolean("success"))
        assertFalse(page.call("nope").getBoolean("success"))
        // A plugin id other than MrBridge is rejected as well.
        assertFalse(page.call("getState", plugin = "Other").getBoolean("success"))
        assertTrue(page.events("stateChange").isEmpty())
    }

    @Test
    fun webEmitsNativeEventsAndNativeEventsReachTheWeb() {
        val page = Page(launch().get())
        val heard = mutableListOf<JSObject>()
        NativeEventBus.subscribe("cart:opened", { heard += it })
        page.call("emit", JSONObject().put("event", "cart:opened").put("data", JSONObject().put("n", 2)))
        page.call("emit", JSONObject().put("event", "cart:opened"))
        // An emit without data reaches subscribers as an empty object, so optInt falls back to 0.
        assertEquals(listOf(2, 0), heard.map { it.optInt("n") })

        // BRIDGE_TO_WEB emitted from the web and published natively both come back to the page as
        // nativeEvent, with the data unchanged.
        page.call("emit", JSONObject().put("event", MrBridgePlugin.BRIDGE_TO_WEB).put("data", JSONObject().put("a", 1)))
        NativeEventBus.publish(MrBridgePlugin.BRIDGE_TO_WEB, JSObject().put("type", "ping"))
        assertEquals(listOf("{\"a\":1}", "{\"type\":\"ping\"}"), page.events("nativeEvent").map { it.toString() })
    }

    /**
     * Makes the package manager resolve this exact intent to an activity; a null package registers
     * the link for a browser.
     */
    private fun install(uri: String, pkg: String?) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(pkg)
        val info = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg ?: "browser"; name = "Main" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(intent, info)
    }

    @Test
    fun openStoreFallsBackThroughTheStoresAndRejectsWhenNothingOpens() {
        // With checkActivities on, starting an intent that no activity resolves throws, so
        // openStore fails until some store is registered.
        shadowOf(app).checkActivities(true)
        val page = Page(launch().get())
        assertFalse(page.call("openStore").getBoolean("success"))

        // Once the first store's link resolves, the call without options succeeds and reports that
        // link.
        install("myket://details?id=com.garronia.app", "ir.mservices.market")
        assertEquals("myket://details?id=com.garronia.app", page.call("openStore").getJSONObject("data").getString("opened"))

        // Asked for a store by name, openStore opens that store's web address, and that is the
        // activity actually started.
        install("https://cafebazaar.ir/app/com.garronia.app", null)
        val opened = page.call("openStore", JSONObject().put("store", "bazaar")).getJSONObject("data").getString("opened")
        assertEquals("https://cafebazaar.ir/app/com.garronia.app", opened)
        assertEquals(opened, shadowOf(app).nextStartedActivity.dataString)
    }
}
