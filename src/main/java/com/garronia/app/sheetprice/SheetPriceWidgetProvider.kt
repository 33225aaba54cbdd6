/*
 * Draws a home-screen widget from the last stored price snapshot and wires its two tap targets.
 * Both the system update callback and the refresh broadcast end in render, which builds a fresh
 * RemoteViews for one widget id from SheetPriceSnapshot.fromStore, so each draw shows whatever is
 * stored at that moment. The refresh button sends a broadcast back to this same provider, where
 * onReceive runs SheetPriceSync.runNow and then redraws every placed instance. Tapping elsewhere
 * opens MainActivity with a route extra.
 */
package com.garronia.app.sheetprice

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.RemoteViews
import com.garronia.app.MainActivity
import com.garronia.app.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * ویجت اندروید جدول قیمت شیت که تا سه ردیف از آخرین داده‌های ذخیره‌شده را نمایش می‌دهد.
 *
 * ضربه روی ویجت صفحهٔ `/SheetPrice` را در برنامه باز می‌کند و دکمهٔ تازه‌سازی
 * [SheetPriceSync] را مجدداً اجرا کرده و همهٔ ویجت‌ها را دوباره رسم می‌کند.
 */
class SheetPriceWidgetProvider : AppWidgetProvider() {

    /**
     * Each widget is drawn from stored data first and only then is a sync started, so the rows
     * drawn here come from the snapshot stored before this sync call.
     */
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        for (id in ids) {
            render(context, manager, id)
        }
        SheetPriceSync.runNow(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The super call keeps standard widget broadcasts, such as updates, routed to onUpdate;
        // only the custom refresh action is handled below.
        super.onReceive(context, intent)
        if (intent.action == ACTION_REFRESH) {
            SheetPriceSync.runNow(context)
            refreshAll(context)
        }
    }

    companion object {
        private const val ACTION_REFRESH = "com.garronia.app.SHEET_PRICE_WIDGET_REFRESH"

        /**
         * These four arrays are parallel: index i in each names a view of the same row, and their
         * length of three matches the take(3) in render.
         */
        private val ROW_IDS = intArrayOf(R.id.row_0, R.id.row_1, R.id.row_2)
        private val ROW_LABEL_IDS = intArrayOf(R.id.row_0_label, R.id.row_1_label, R.id.row_2_label)
        private val ROW_PRICE_IDS = intArrayOf(R.id.row_0_price, R.id.row_1_price, R.id.row_2_price)
        private val ROW_CHANGE_IDS = intArrayOf(R.id.row_0_change, R.id.row_1_change, R.id.row_2_change)

        private val timeFmt = SimpleDateFormat("HH:mm", Locale("fa"))

        fun refreshAll(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            val ids = manager.getAppWidgetIds(ComponentName(context, SheetPriceWidgetProvider::class.java))
            for (id in ids) {
                render(context, manager, id)
            }
        }

        private fun render(context: Context, manager: AppWidgetManager, widgetId: Int) {
            val views = RemoteViews(context.packageName, R.layout.widget_sheet_price)
            val snapshot = SheetPriceSnapshot.fromStore(context)
            // A null snapshot and a snapshot with no items both yield an empty list and take the
            // empty-state branch.
            val items = snapshot?.items.orEmpty().take(3)

            if (items.isEmpty()) {
                views.setViewVisibility(R.id.widget_empty, View.VISIBLE)
                for (rowId in ROW_IDS) {
                    views.setViewVisibility(rowId, View.GONE)
                }
                views.setTextViewText(R.id.widget_updated, "")
            } else {
                views.setViewVisibility(R.id.widget_empty, View.GONE)
                // Rows with no matching item, for example the third row when only two items exist,
                // are hidden rather than left showing text from an earlier draw.
                for ((index, rowId) in ROW_IDS.withIndex()) {
                    val item = items.getOrNull(index)
                    if (item == null) {
                        views.setViewVisibility(rowId, View.GONE)
                    } else {
                        views.setViewVisibility(rowId, View.VISIBLE)
                        views.setTextViewText(ROW_LABEL_IDS[index], item.label)
                        views.setTextViewText(ROW_PRICE_IDS[index], formatToman(item.price))
                        val (changeText, changeColor) = changeDisplay(item)
                        views.setTextViewText(ROW_CHANGE_IDS[index], changeText)
                        views.setTextColor(ROW_CHANGE_IDS[index], changeColor)
                    }
                }
                // The fetchedAt time is shown in 24-hour hour:minute form after a fixed prefix.
                val updatedText = if (snapshot != null) {
                    "\u0628\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc " + timeFmt.format(Date(snapshot.fetchedAt))
                } else {
                    ""
                }
                views.setTextViewText(R.id.widget_updated, updatedText)
            }

            // Both click intents are set on every draw because each RemoteViews is built from
            // scratch and replaces the previous one.
            views.setOnClickPendingIntent(R.id.widget_root, openAppIntent(context, "/SheetPrice"))
            views.setOnClickPendingIntent(R.id.widget_refresh, refreshIntent(context))
            manager.updateAppWidget(widgetId, views)
        }

        /** متن و رنگ ستون تغییر بر اساس روند قیمت. */
        private fun changeDisplay(item: SheetPriceItem): Pair<String, Int> {
            // Trends other than "up" and "down" give empty text and color 0, which is fully
            // transparent.
            return when (item.trend) {
                "up" -> ("\u25B2 " + pctText(item.changePct)) to Color.parseColor("#DC2626")
                "down" -> ("\u25BC " + pctText(item.changePct)) to Color.parseColor("#15803D")
                else -> "" to 0
            }
        }

        private fun pctText(pct: Double?): String {
            if (pct == null) return ""
            // The sign is dropped here, so direction is shown only by the arrow that changeDisplay
            // adds.
            val abs = Math.abs(pct)
            // Values below 0.1 in magnitude show nothing. Others are rounded to one decimal, for
            // example -2.74 becomes 2.7 and is shown after the percent sign.
            val tenths = Math.round(abs * 10)
            // The 0.1 check uses the unrounded value, so 0.09 shows nothing even though it would
            // round to one tenth; 9.96 rounds to 100 tenths and is shown as 10 and 0.
            return if (abs >= 0.1) "\u066A" + formatToman(tenths / 10) + "\u066B" + formatToman(tenths % 10) else ""
        }

        private fun openAppIntent(context: Context, route: String): PendingIntent {
            val intent = Intent(context, MainActivity::class.java)
            intent.action = Intent.ACTION_VIEW
            intent.putExtra("route", route)
            // NEW_TASK is needed to start an activity from a non-activity context, and SINGLE_TOP
            // lets an existing top instance of MainActivity receive the intent instead of stacking
            // a new one.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            // The request code comes from the route, so different routes get separate pending
            // intents, and FLAG_UPDATE_CURRENT replaces the route extra of an existing one.
            return PendingIntent.getActivity(
                context,
                route.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }

        private fun refreshIntent(context: Context): PendingIntent {
            val intent = Intent(context, SheetPriceWidgetProvider::class.java)
            intent.action = ACTION_REFRESH
            // The fixed request code 1 and the explicit component mean all widgets share one
            // broadcast, which comes back to this provider's onReceive.
            return PendingIntent.getBroadcast(
                context,
                1,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }
    }
}
