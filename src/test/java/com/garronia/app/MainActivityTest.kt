/*
 * Drives MainActivity through launch and checks what the user sees and what reaches the shared
 * store: the page that loads, the bar and cart button added to the root, the web view's bottom
 * margin, routes that come from intents and taps, the cart button's badge rules, and shake events
 * sent to the web. Each test reads state from store() and messages from Page. After each change it
 * idles the main looper so that posted listener work runs.
 */
package com.garronia.app

import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSystemClock

class MainActivityTest : AppTest() {

    @Test
    fun startShowsTheWebBundleWithBarAndButtonAndTakesTheWidgetRoute() {
        val controller = launch("/SheetPrice")
        val activity = controller.get()
        // Expects the bundle from the APK assets, since a fresh test has no downloaded bundle.
        assertEquals("file:///android_asset/public/index.html", shadowOf(activity.bridge.webView).lastLoadedUrl)
        // The root holds three children: the web view, the bar and the cart button.
        assertEquals(3, root(activity).childCount)
        val margin = (activity.bridge.webView.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin
        // keepClear(0) gives heightDp × density, so at density 1.0 a 58 dp bar leaves a 58 px
        // margin.
        assertEquals((58 * activity.resources.displayMetrics.density).toInt(), margin)
        assertEquals("/SheetPrice", store().get("nav:pendingRoute"))

        // newIntent runs onNewIntent, which must overwrite a route that is already pending.
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("route", "/CreateTicket"))
        assertEquals("/CreateTicket", store().get("nav:pendingRoute"))
    }

    @Test
    fun bottomBarAsksForTheTappedTabAndFollowsTheCurrentPath() {
        val activity = launch().get()
        // Child 1 of the root is the bar; its first child holds one cell per tab, and each cell's
        // second child is the label.
        val cells = ((root(activity).getChildAt(1) as LinearLayout).getChildAt(0) as LinearLayout)
        fun label(i: Int) = (cells.getChildAt(i) as LinearLayout).getChildAt(1) as TextView
        assertEquals(4, cells.childCount)
        // Tapping the second tab writes its path to the same key that widget routes use.
        cells.getChildAt(1).performClick()
        assertEquals("/ProductsList", store().get("nav:pendingRoute"))

        val home = label(0).currentTextColor
        // /Product/12 is expected to select the second tab, so the highlight colour moves from
        // label 0 to label 1.
        Page(activity).call("setState", JSONObject().put("key", "nav:currentPath").put("value", "/Product/12"))
        idle()
        assertEquals(home, label(1).currentTextColor)
        assertNotEquals(home, label(0).currentTextColor)
    }

    @Test
    fun cartButtonFollowsTheCartAndAsksForTheTicketPage() {
        val activity = launch()
        val fab = root(activity.get()).getChildAt(2) as FrameLayout
        val badge = fab.getChildAt(1) as TextView
        // Hidden while no cart is stored.
        assertEquals(View.GONE, fab.visibility)

        store().set("cart:widget", """{"count":3}""")
        idle()
        assertEquals(View.VISIBLE, fab.visibility)
        assertEquals("3", badge.text.toString())
        // 150 is above 99, so the badge shows 99+; a count of 3 shows 3.
        store().set("cart:widget", """{"count":150}""")
        idle()
        assertEquals("99+", badge.text.toString())
        fab.performClick()
        assertEquals("/CreateTicket", store().get("nav:pendingRoute"))

        // hideFab hides the button even while the cart has items.
        store().set("cart:widget", """{"count":3,"hideFab":true}""")
        idle()
        assertEquals(View.GONE, fab.visibility)
        store().set("cart:widget", """{"count":0}""")
        idle()
        assertEquals(View.GONE, fab.visibility)
    }

    @Test
    fun threeStrongShakesReachTheWebOnceWithinTheCooldown() {
        // The accelerometer is added before launch so that it exists when onResume starts the
        // detector.
        val sensorManager = app.getSystemService(SensorManager::class.java)
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sensorManager).addSensor(accelerometer)
        val page = Page(launch().get())
        fun shake(g: Float) {
            // Advances both the shadow clock and real time by 200 ms, so readings are spaced
            // whichever clock the detector reads.
            ShadowSystemClock.advanceBy(Duration.ofMillis(200))
            Thread.sleep(200)
            // Puts the force on the z axis in multiples of gravity: 1.5 g is expected not to count
            // as a shake and 3 g to count.
            shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(0f, 0f, g * SensorManager.GRAVITY_EARTH)).build()
            )
            idle()
        }
        // Three weak readings reach the web as nothing.
        repeat(3) { shake(1.5f) }
        assertEquals(0, page.events("nativeEvent").size)
        // Three strong readings 200 ms apart make exactly one shake event.
        repeat(3) { shake(3f) }
        assertEquals(listOf("shake"), page.events("nativeEvent").map { it.getString("type") })
        // Three more strong readings still inside the cooldown add no event, so the total stays at
        // one.
        repeat(3) { shake(3f) }
        assertEquals(1, page.events("nativeEvent").size)
    }
}
