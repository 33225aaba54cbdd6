/*
 * Renders home-screen widgets from the same "cart:widget" JSON: onUpdate and refreshAll both call
 * render, which rebuilds the RemoteViews for one widget id and pushes them to AppWidgetManager.
 * render switches between an empty state and a body with count, total and up to two item lines,
 * and on both paths wires taps to open the main activity with the "/CreateTicket" route.
 * refreshAll lets other code redraw every placed instance after the stored cart changes, without
 * waiting for the system's update cycle.
 */
package com.garronia.app.cart

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews

import com.garronia.app.MainActivity
import com.garronia.app.R
import com.garronia.app.bridge.SharedStateStore
import com.garronia.app.sheetprice.formatToman

import org.json.JSONObject

/**
 * ویجت روی دسکتاپ: سبد سفارشِ جاری را نشان می‌دهد و با ضربه، مسیر «/CreateTicket» را باز
 * می‌کند. مبنای آن کلید مشترک "cart:widget" در SharedStateStore است.
 */
class CartWidgetProvider : AppWidgetProvider() {

  override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
    for (id in ids) render(context, manager, id)
  }

  companion object {
    const val STORE_KEY = "cart:widget"

    /** همهٔ ویجت‌های نصب‌شده را دوباره رسم می‌کند. */
    fun refreshAll(context: Context) {
      val mgr = AppWidgetManager.getInstance(context)
      // An empty array when no instance is placed, so the loop does nothing.
      val ids = mgr.getAppWidgetIds(ComponentName(context, CartWidgetProvider::class.java))
      for (id in ids) render(context, mgr, id)
    }

    private fun render(context: Context, mgr: AppWidgetManager, widgetId: Int) {
      val views = RemoteViews(context.packageName, R.layout.widget_cart)
      val raw = SharedStateStore.get(context).get(STORE_KEY)
      // Missing or malformed JSON becomes null; every field then takes its default, giving the
      // empty state.
      val cart = raw?.let { runCatching { JSONObject(it) }.getOrNull() }
      val count = cart?.optInt("count", 0) ?: 0
      val total = cart?.optLong("total", 0) ?: 0L
      val items = cart?.optJSONArray("items")

      // Only count chooses the state; items and total are not consulted for this choice.
      if (count <= 0) {
        views.setViewVisibility(R.id.cart_empty, View.VISIBLE)
        views.setViewVisibility(R.id.cart_body, View.GONE)
        views.setViewVisibility(R.id.cart_cta, View.GONE)
      } else {
        views.setViewVisibility(R.id.cart_empty, View.GONE)
        views.setViewVisibility(R.id.cart_body, View.VISIBLE)
        views.setViewVisibility(R.id.cart_cta, View.VISIBLE)
        views.setTextViewText(R.id.cart_count, "${formatToman(count.toLong())} قلم در سبد")
        views.setTextViewText(
          R.id.cart_total,
          if (total > 0) "${formatToman(total)} تومان" else "قیمت با تماس",
        )

        val lines = mutableListOf<String>()
        val n = items?.length() ?: 0
        for (i in 0 until n) {
          // Entries that are not JSON objects are skipped.
          val o = items?.optJSONObject(i) ?: continue
          val qty = o.optInt("qty", 1)
          // qty defaults to 1 and only a value above 1 adds the "×" suffix, e.g. qty 3 appends "×"
          // and the formatted 3.
          lines.add("• ${o.optString("name")}${if (qty > 1) " ×${formatToman(qty.toLong())}" else ""}")
        }
        // At most the first two lines are shown however many items exist; the view is hidden when
        // none were parsed.
        views.setTextViewText(R.id.cart_items, lines.take(2).joinToString("\n"))
        views.setViewVisibility(R.id.cart_items, if (lines.isEmpty()) View.GONE else View.VISIBLE)
      }

      // ضربه روی کل ویجت یا دکمه مسیر /CreateTicket را باز می‌کند.
      val pi = openAppIntent(context, "/CreateTicket")
      // The root and the CTA share one PendingIntent, so both open the same route.
      views.setOnClickPendingIntent(R.id.cart_root, pi)
      views.setOnClickPendingIntent(R.id.cart_cta, pi)

      mgr.updateAppWidget(widgetId, views)
    }

    private fun openAppIntent(context: Context, route: String): PendingIntent {
      val intent = Intent(context, MainActivity::class.java).apply {
        action = Intent.ACTION_VIEW
        putExtra("route", route)
        // NEW_TASK is needed because the launch does not come from an activity; SINGLE_TOP reuses
        // the activity if it is already on top.
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
      }
      // The request code comes from "cart" plus the route, so each route gets its own
      // PendingIntent; FLAG_UPDATE_CURRENT refreshes the extras of an existing one, and
      // FLAG_IMMUTABLE is required on Android 12 and later.
      return PendingIntent.getActivity(
        context, ("cart" + route).hashCode(), intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
    }
  }
}
