/*
 * Runs SheetPriceSync against ShopServer and checks the stored snapshot: items are kept,
 * non-object entries are dropped, the fetch time is stamped, and the old snapshot stays when the
 * server fails or sends a body that is not JSON. runNow returns its thread, so join waits for the
 * fetch.
 */
package com.garronia.app.sheetprice

import com.garronia.app.AppTest
import com.garronia.app.ShopServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SheetPriceSyncTest : AppTest() {
    private val path = "/app-bundle/sheet-prices.json"

    @Test
    fun syncKeepsTheFetchedPriceListAsTheSnapshot() {
        val before = System.currentTimeMillis()
        // The entry "x" is not an object, so it is dropped when the snapshot is read back.
        ShopServer.serve(path, 200, """{"items":[{"label":"ورق سیاه","price":1250000,"trend":"up","changePct":2.5},"x"]}""".toByteArray())
        SheetPriceSync.runNow(app).join()
        val snapshot = SheetPriceSnapshot.fromStore(app)!!
        assertEquals(listOf(SheetPriceItem("ورق سیاه", 1250000, "up", 2.5)), snapshot.items)
        assertTrue(snapshot.fetchedAt >= before)
    }

    @Test
    fun serverErrorAndUnreadableJsonKeepTheOldSnapshot() {
        val kept = """{"fetchedAt":1,"items":[{"label":"ورق","price":5}]}"""
        store().set("sheetPrice:widget", kept)
        ShopServer.serve(path, 500, """{"items":[]}""".toByteArray())
        SheetPriceSync.runNow(app).join()
        // Both the 500 and the unreadable body were requested, as hits shows, yet the stored
        // string stays exactly as it was.
        ShopServer.serve(path, 200, "<html>".toByteArray())
        SheetPriceSync.runNow(app).join()
        assertEquals(listOf(path, path), ShopServer.hits)
        assertEquals(kept, store().get("sheetPrice:widget"))
    }

    @Test
    fun formatTomanGroupsThousandsInPersianDigits() {
        assertEquals("۰", formatToman(0))
        assertEquals("۹۹۹", formatToman(999))
        assertEquals("۱٬۲۵۰٬۰۰۰", formatToman(1250000))
        // A negative value keeps its minus sign in front of the grouped Persian digits.
        assertEquals("-۴۵٬۰۰۰", formatToman(-45000))
    }
}
