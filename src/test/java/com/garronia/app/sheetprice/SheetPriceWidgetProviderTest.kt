/*
 * Places the sheet price widget and reads its views for the empty state, three rows of price and
 * trend, the update time, the refresh button and the tap into MainActivity. Placing a widget is
 * followed by settling the "sheet-price-sync" thread, so tests read the views only after any fetch
 * has ended. Tests that need no fetch serve no route, so that request gets 404.
 */
package com.garronia.app.sheetprice

import android.appwidget.AppWidgetManager
import android.graphics.Color
import android.view.View
import android.widget.TextView
import com.garronia.app.AppTest
import com.garronia.app.MainActivity
import com.garronia.app.R
import com.garronia.app.ShopServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SheetPriceWidgetProviderTest : AppTest() {
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))
    /**
     * Waits for any fetch that the update started and runs the redraw it posts.
     */
    private fun place() = widgets.createWidget(SheetPriceWidgetProvider::class.java, R.layout.widget_sheet_price)
        .also { settle("sheet-price-sync") }
    private fun <T : View> find(id: Int, viewId: Int) = widgets.getViewFor(id).requireViewById<T>(viewId)

    /**
     * There are four items but only three rows: the third item's trend is flat and the fourth has
     * no trend at all.
     */
    private val fourItems = """[{"label":"ورق سیاه","price":1250000,"trend":"up","changePct":2.7},
        {"label":"ورق روغنی","price":980000,"trend":"down","changePct":-1.2},
        {"label":"ورق گالوانیزه","price":1500000,"trend":"flat"},{"label":"ورق رنگی","price":2000000}]"""

    @Test
    fun noSnapshotShowsTheEmptyState() {
        val id = place()
        assertEquals(View.VISIBLE, find<View>(id, R.id.widget_empty).visibility)
        for (row in listOf(R.id.row_0, R.id.row_1, R.id.row_2)) assertEquals(View.GONE, find<View>(id, row).visibility)
    }

    @Test
    fun snapshotShowsThreeRowsWithTrendAndUpdateTime() {
        // fetchedAt is the current time, so the update line is drawn from a time taken now.
        store().set("sheetPrice:widget", """{"fetchedAt":${System.currentTimeMillis()},"items":$fourItems}""")
        val id = place()
        assertEquals(View.GONE, find<View>(id, R.id.widget_empty).visibility)
        assertEquals("ورق سیاه", find<TextView>(id, R.id.row_0_label).text.toString())
        assertEquals("۱٬۲۵۰٬۰۰۰", find<TextView>(id, R.id.row_0_price).text.toString())
        // An up trend shows ▲ with its percent and a down trend shows ▼ without the minus sign,
        // each with its own colour.
        assertEquals("▲ ٪۲٫۷", find<TextView>(id, R.id.row_0_change).text.toString())
        assertEquals(Color.parseColor("#DC2626"), find<TextView>(id, R.id.row_0_change).currentTextColor)
        assertEquals("▼ ٪۱٫۲", find<TextView>(id, R.id.row_1_change).text.toString())
        assertEquals(Color.parseColor("#15803D"), find<TextView>(id, R.id.row_1_change).currentTextColor)
        assertEquals("ورق گالوانیزه", find<TextView>(id, R.id.row_2_label).text.toString())
        // Only the fixed start of the update line is checked, since the time after it depends on
        // the clock.
        assertTrue(find<TextView>(id, R.id.widget_updated).text.startsWith("بروزرسانی "))
    }

    @Test
    fun refreshButtonSyncsAndRedraws() {
        val id = place()
        ShopServer.serve("/app-bundle/sheet-prices.json", 200, """{"items":$fourItems}""".toByteArray())
        // idle delivers the click to the provider, which starts a fetch; settle waits for it and
        // runs the posted redraw, so row 1 shows the second item.
        find<View>(id, R.id.widget_refresh).performClick()
        idle()
        settle("sheet-price-sync")
        assertEquals("ورق روغنی", find<TextView>(id, R.id.row_1_label).text.toString())
    }

    @Test
    fun tapOpensTheSheetPricePage() {
        val id = place()
        find<View>(id, R.id.widget_root).performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertEquals("/SheetPrice", started.getStringExtra("route"))
    }
}
