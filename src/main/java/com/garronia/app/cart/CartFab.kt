/*
 * Shows a floating cart button with a count badge over an activity, driven by the JSON stored
 * under the shared "cart:widget" key. attach builds the views, adds them to the parent, registers
 * a store listener and runs a first sync; detach removes the listener and the view. Each sync
 * reads the stored JSON and sets visibility and badge text, using lastCount to decide whether to
 * play the bounce animation. A tap writes a pending route into the same store instead of
 * navigating directly.
 */
package com.garronia.app.cart

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.garronia.app.bridge.SharedStateStore

import org.json.JSONObject

/**
 * دکمهٔ شناورِ سبد خرید با نشانِ تعداد. وقتی سبد خالی است یا hideFab روشن است پنهان است؛
 * با تغییرِ تعداد، نشان به‌روز می‌شود و دکمه یک‌بار باز می‌پرد.
 *
 * مبنای به‌روزرسانی: [SharedStateStore] ("cart:widget").
 */
class CartFab(private val activity: Activity) {

  /**
   * Null before attach and after detach; sync then reads the store but changes nothing.
   */
  private var container: FrameLayout? = null
  private var badge: TextView? = null
  /**
   * Starts at -1 so the first positive count always counts as a change and bounces.
   */
  private var lastCount = -1

  /**
   * The store reports every key; only the cart key triggers a sync, posted to the UI thread
   * because sync touches views.
   */
  private val listener: (String, String?) -> Unit = { key, _ ->
    if (key == KEY) activity.runOnUiThread { sync() }
  }

  fun attach(parent: ViewGroup) {
    // While attached, a repeated call adds no second view or listener.
    if (container != null) return
    fun dp(v: Int): Int =
      TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), activity.resources.displayMetrics).toInt()

    val dot = TextView(activity).apply {
      text = "🛍"; textSize = 22f; gravity = Gravity.CENTER
      setTextColor(Color.parseColor("#0B1F3A"))
      background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.parseColor("#FECC02")) }
      elevation = dp(6).toFloat()
    }
    val btnSize = dp(56)
    val badgeView = TextView(activity).apply {
      textSize = 11f; typeface = Typeface.DEFAULT_BOLD; setTextColor(Color.WHITE); gravity = Gravity.CENTER
      background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.parseColor("#DC2626")) }
      elevation = dp(7).toFloat()
    }.also { badge = it }
    val badgeSize = dp(20)

    container = FrameLayout(activity).apply {
      addView(dot, FrameLayout.LayoutParams(btnSize, btnSize).apply { topMargin = dp(6); marginEnd = dp(6) })
      addView(badgeView, FrameLayout.LayoutParams(badgeSize, badgeSize, Gravity.END or Gravity.TOP))

      // Starts hidden so nothing flashes before sync decides.
      visibility = View.GONE
      setOnClickListener {
        SharedStateStore.get(activity).set(KEY_PENDING_ROUTE, "/CreateTicket")
      }
    }

    // پایین-راست، بالای نوار دکمه‌ها.
    val lp = CoordinatorLayout.LayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT,
      ViewGroup.LayoutParams.WRAP_CONTENT,
    ).apply { gravity = Gravity.BOTTOM or Gravity.RIGHT; rightMargin = dp(16); bottomMargin = dp(88) }
    parent.addView(container, lp)

    // Register, then sync once so the button reflects the current stored value right away.
    SharedStateStore.get(activity).addListener(listener)
    sync()
  }

  fun detach() {
    SharedStateStore.get(activity).removeListener(listener)
    (container?.parent as? ViewGroup)?.removeView(container)
    container = null
  }

  /** همگام‌سازیِ دستیِ نشان با وضعیتِ سبد. */
  fun refresh() = sync()

  private fun sync() {
    val raw = SharedStateStore.get(activity).get(KEY)
    // Missing or malformed JSON becomes null, falls through to count 0 and hides the button.
    val json = raw?.let { runCatching { JSONObject(it) }.getOrNull() }
    val count = json?.optInt("count", 0) ?: 0
    val hidden = json?.optBoolean("hideFab", false) ?: false
    val c = container ?: return
    if (count <= 0 || hidden) {
      c.visibility = View.GONE
      // lastCount is kept while hideFab hides it, but the container is then GONE, so the next
      // visible sync still counts as changed and bounces.
      if (!hidden) lastCount = count
      return
    }
    // Example: count 2 to 3 bounces; a repeated notification with 3 while already visible does
    // not.
    val changed = count != lastCount || c.visibility != View.VISIBLE
    lastCount = count
    // A count of 150 shows "99+".
    badge?.text = if (count > 99) "99+" else count.toString()
    c.visibility = View.VISIBLE
    if (changed) bounce(c)
  }

  private fun bounce(v: View) {
    // The start scale is set before starting so the view is not drawn at full size for a frame.
    v.scaleX = 0.6f; v.scaleY = 0.6f
    ObjectAnimator.ofPropertyValuesHolder(
      v,
      PropertyValuesHolder.ofFloat(View.SCALE_X, 0.6f, 1f),
      PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.6f, 1f),
    ).apply {
      duration = 420
      // A tension of 2.5 scales past 1 before settling back.
      interpolator = OvershootInterpolator(2.5f)
    }.start()
  }

  companion object {
    private const val KEY = "cart:widget"
    private const val KEY_PENDING_ROUTE = "nav:pendingRoute"
  }
}
