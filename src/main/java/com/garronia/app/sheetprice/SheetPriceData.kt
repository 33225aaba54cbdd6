package com.garronia.app.sheetprice

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.garronia.app.bridge.SharedStateStore
import com.garronia.app.webupdater.WebUpdater
import java.util.Locale
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/** عدد با جداکننده‌ی هزارگان و ارقام فارسی: 1250000 → ۱٬۲۵۰٬۰۰۰ */
fun formatToman(value: Long): String =
    String.format(Locale.US, "%,d", value).map { c ->
        when (c) {
            in '0'..'9' -> '۰' + (c - '0')
            ',' -> '٬'
            else -> c
        }
    }.joinToString("")

/** یک ردیف قیمت؛ trend یکی از "up"، "down" یا چیز دیگر. */
data class SheetPriceItem(val label: String, val price: Long, val trend: String?, val changePct: Double?)

/** آخرین فهرست قیمتِ دریافت‌شده، در SharedStateStore زیر [STORE_KEY]. */
data class SheetPriceSnapshot(val items: List<SheetPriceItem>, val fetchedAt: Long) {

    // The widget reads what SheetPriceSync writes under this key, so both sides must keep it.
    companion object {
        const val STORE_KEY = "sheetPrice:widget"

        /** null وقتی چیزی نگه داشته نشده یا خواندنی نیست. */
        fun fromStore(context: Context): SheetPriceSnapshot? {
            val raw = SharedStateStore.get(context).get(STORE_KEY) ?: return null
            // Text that is not a JSON object is treated like nothing kept: null.
            val json = runCatching { JSONObject(raw) }.getOrNull() ?: return null
            // A missing item list gives an empty list, and a missing fetchedAt gives 0.
            return SheetPriceSnapshot(parseItems(json.optJSONArray("items")), json.optLong("fetchedAt", 0))
        }

        /** Entries that are not objects are skipped, as the cart widget does. */
        private fun parseItems(items: JSONArray?): List<SheetPriceItem> =
            (0 until (items?.length() ?: 0)).mapNotNull { i ->
                val o = items?.optJSONObject(i) ?: return@mapNotNull null
                // A missing label reads as "" and a missing price as 0. isNull is true for an
                // absent key and for JSON null, so both give Kotlin null.
                SheetPriceItem(
                    o.optString("label"),
                    o.optLong("price", 0),
                    if (o.isNull("trend")) null else o.optString("trend"),
                    if (o.isNull("changePct")) null else o.optDouble("changePct"),
                )
            }
    }
}

/** فهرست قیمت را از سرور فروشگاه می‌گیرد، نگه می‌دارد و ویجت‌ها را دوباره رسم می‌کند. */
object SheetPriceSync {
    private const val TAG = "SheetPriceSync"
    private const val PRICES_URL = "https://shop-vendor.example/app-bundle/sheet-prices.json"

    /** Starts the fetch on a background thread and returns at once. */
    fun runNow(context: Context): Thread {
        // The application context is kept so the thread does not hold an activity alive.
        val app = context.applicationContext
        // Tests wait for this thread by its name.
        return thread(name = "sheet-price-sync") {
            try {
                // Same timeouts and closing of the connection as the web-bundle manifest.
                val body = WebUpdater.get(app).fetchJson(PRICES_URL)
                    ?: run { Log.w(TAG, "سرور فهرست قیمت را نداد"); return@thread }
                // The item array is kept as it came, and entries that are not objects are dropped
                // only when read back. An absent or non-array list becomes [].
                val snapshot = JSONObject()
                    .put("fetchedAt", System.currentTimeMillis())
                    .put("items", body.optJSONArray("items") ?: JSONArray())
                // Only a successful fetch gets here, so a null body or an exception leaves the old
                // snapshot in place.
                SharedStateStore.get(app).set(SheetPriceSnapshot.STORE_KEY, snapshot.toString())
                // This runs on the background thread, so the widget redraw is posted to the main
                // looper.
                Handler(Looper.getMainLooper()).post { SheetPriceWidgetProvider.refreshAll(app) }
            } catch (e: Exception) {
                // The kept snapshot stays.
                Log.w(TAG, "دریافت قیمت ورق شکست خورد: ${e.message}")
            }
        }
    }
}
