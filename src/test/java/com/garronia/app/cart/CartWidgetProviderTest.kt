/*
 * Places the cart widget on a shadow AppWidgetManager and reads its inflated views. It checks the
 * empty state, the count, total and first two items, a redraw when the web changes the cart while
 * the app is open, and the tap that opens MainActivity with a route. The cart JSON is written to
 * the shared store under STORE_KEY, before or after placement.
 */
package com.garronia.app.cart

import android.appwidget.AppWidgetManager
import android.view.View
import android.widget.TextView
import com.garronia.app.AppTest
import com.garronia.app.MainActivity
import com.garronia.app.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class CartWidgetProviderTest : AppTest() {
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))
    /**
     * createWidget runs the provider's update for a new id and returns that id.
     */
    private fun place() = widgets.createWidget(CartWidgetProvider::class.java, R.layout.widget_cart)
    private fun view(id: Int) = widgets.getViewFor(id)
    private fun text(id: Int, viewId: Int) = view(id).requireViewById<TextView>(viewId).text.toString()

    @Test
    fun emptyCartShowsTheEmptyState() {
        val id = place()
        assertEquals(View.VISIBLE, view(id).requireViewById<View>(R.id.cart_empty).visibility)
        assertEquals(View.GONE, view(id).requireViewById<View>(R.id.cart_body).visibility)
        assertEquals(View.GONE, view(id).requireViewById<View>(R.id.cart_cta).visibility)
    }

    @Test
    fun cartShowsCountTotalAndFirstTwoItems() {
        // The entry 7 is not an object and is skipped, so the two lines shown come from the first
        // and third entries. qty 2 is shown, a missing qty is left out, and a missing total gives
        // the text shown in place of a price.
        store().set(CartWidgetProvider.STORE_KEY, """{"count":3,"items":[{"name":"ورق","qty":2},7,{"name":"لوله"},{"name":"پروفیل","qty":5}]}""")
        val id = place()
        assertEquals("۳ قلم در سبد", text(id, R.id.cart_count))
        assertEquals("قیمت با تماس", text(id, R.id.cart_total))
        assertEquals("• ورق ×۲\n• لوله", text(id, R.id.cart_items))
        assertEquals(View.VISIBLE, view(id).requireViewById<View>(R.id.cart_cta).visibility)
    }

    @Test
    fun webCartChangeRedrawsTheWidgetWhileTheAppIsOpen() {
        val id = place()
        val page = Page(launch().get())
        val cart = """{"count":1,"total":1250000,"items":[{"name":"ورق"}]}"""
        // The state set by the page reaches the widget through MainActivity's store listener, and
        // 1250000 is shown grouped in Persian digits.
        page.call("setState", JSONObject().put("key", CartWidgetProvider.STORE_KEY).put("value", cart))
        assertEquals("۱٬۲۵۰٬۰۰۰ تومان", text(id, R.id.cart_total))
        assertEquals(View.GONE, view(id).requireViewById<View>(R.id.cart_empty).visibility)
    }

    @Test
    fun tapOpensTheTicketPage() {
        val id = place()
        // Tapping the root starts MainActivity with the route /CreateTicket.
        view(id).requireViewById<View>(R.id.cart_root).performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertEquals("/CreateTicket", started.getStringExtra("route"))
    }
}
