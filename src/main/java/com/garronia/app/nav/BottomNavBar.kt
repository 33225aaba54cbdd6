package com.garronia.app.nav

import android.app.Activity
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.garronia.app.R
import com.garronia.app.bridge.SharedStateStore

/**
 * Native bottom navigation bar:
 *  - height 58dp + system bar bottom inset, top border #e7ebf0, bg white
 *  - 4 tabs: /, /ProductsList, /SheetPrice, /Profile|/Login
 *  - active color #0b1f3a, inactive #94a0b0
 *
 * Behaviour:
 *  - On tap: sets `nav:pendingRoute` in [SharedStateStore]; it does not navigate itself.
 *  - Highlights the active tab based on `nav:currentPath`.
 */
class BottomNavBar(private val activity: Activity) {

    private data class Tab(
        val route: String,
        val label: String,
        val icon: Int,
        val match: (String) -> Boolean,
    )

    private val tabs = listOf(
        Tab("/",             "خانه",     R.drawable.ic_nav_home)     { it == "/" },
        Tab("/ProductsList", "محصولات",  R.drawable.ic_nav_products) { it.startsWith("/ProductsList") || it.startsWith("/Product") || it.startsWith("/Compare") },
        Tab("/SheetPrice",   "قیمت ورق", R.drawable.ic_nav_price)    { it.startsWith("/SheetPrice") },
        Tab("/Profile",      "حساب",     R.drawable.ic_nav_account)  { it.startsWith("/Profile") || it.startsWith("/Login") },
    )

    private val cells = mutableListOf<Pair<ImageView, TextView>>()
    private var bar: LinearLayout? = null
    private val active = Color.parseColor("#0b1f3a")
    private val inactive = Color.parseColor("#94a0b0")

    /**
     * Store changes may arrive off the main thread, so the view update is posted to the UI thread.
     * Other keys are ignored.
     */
    private val listener: (String, String?) -> Unit = { key, _ ->
        if (key == KEY_CURRENT_PATH) activity.runOnUiThread { highlight() }
    }

    /** System bar bottom inset in pixels. */
    var systemBarBottomPx: Int = 0
        private set

    /** Invoked with [systemBarBottomPx] each time window insets are applied. */
    var onInsetChanged: ((Int) -> Unit)? = null

    fun attach(parent: ViewGroup) {
        // A second attach is a no-op, which avoids a duplicate bar and a second store listener.
        if (bar != null) return
        val r = activity.resources.displayMetrics
        fun dp(v: Int) = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), r
        ).toInt()

        // Outer container: its grey background shows through the 1dp top
        // padding as the top border line.
        val container = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            setBackgroundColor(Color.parseColor("#e7ebf0"))
            elevation = dp(10).toFloat()
            setPadding(0, dp(1), 0, 0)
        }
        bar = container

        // Inner white content row holding the tab cells.
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            setBackgroundColor(Color.WHITE)
        }
        container.addView(content, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT,
        ))

        for (tab in tabs) {
            val cell = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                isClickable = true
                setOnClickListener {
                    // Only the requested route is recorded here. Whoever observes this key
                    // performs the navigation.
                    SharedStateStore.get(activity).set(KEY_PENDING_ROUTE, tab.route)
                }
            }

            // Icon first, label below.
            val icon = ImageView(activity).apply {
                setImageResource(tab.icon)
                setColorFilter(inactive)
            }
            val label = TextView(activity).apply {
                text = tab.label
                textSize = 10.5f
                setTextColor(inactive)
            }

            cell.addView(icon, LinearLayout.LayoutParams(dp(22), dp(22)))
            cell.addView(label, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(2) })

            // Zero width with weight 1 gives all tabs equal width.
            content.addView(cell, LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 1f
            ))
            // Cells are appended in the same order as tabs, so highlight() can pair them by index;
            // changing either order breaks the pairing.
            cells += icon to label
        }

        parent.addView(
            container,
            CoordinatorLayout.LayoutParams(
                CoordinatorLayout.LayoutParams.MATCH_PARENT,
                dp(heightDp),
            ).apply { gravity = Gravity.BOTTOM }
        )

        // Example: with a 48px system bar inset on a 3x display, the height becomes 174 + 48 =
        // 222px.
        val applyInset: (WindowInsetsCompat) -> Unit = { ins ->
            val sysBottom = ins.getInsets(WindowInsetsCompat.Type.systemBars()).bottom
            // The bar grows by the system bar inset, which becomes its bottom padding.
            systemBarBottomPx = sysBottom
            bar?.let { v ->
                v.layoutParams = v.layoutParams.apply { height = dp(heightDp) + sysBottom }
                // Top padding must stay 1dp here as well, since resetting it would hide the grey
                // border line; the bottom padding keeps the tabs above the system bar.
                v.setPadding(v.paddingLeft, dp(1), v.paddingRight, sysBottom)
            }
            onInsetChanged?.invoke(systemBarBottomPx)
        }
        // The insets are returned unconsumed, so other views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(container) { _, ins -> applyInset(ins); ins }
        // Also apply the current root window insets once the view has been posted.
        container.post { bar?.let { v -> ViewCompat.getRootWindowInsets(v)?.let(applyInset) } }

        SharedStateStore.get(activity).addListener(listener)
        // Applies the current path right away instead of waiting for the first change.
        highlight()
    }

    fun detach() {
        SharedStateStore.get(activity).removeListener(listener)
        // Clearing bar lets attach() build a fresh bar afterwards.
        bar?.let { (it.parent as? ViewGroup)?.removeView(it); bar = null }
        cells.clear()
    }

    private fun highlight() {
        // A missing path is treated as the root, so the home tab is active by default.
        val path = SharedStateStore.get(activity).get(KEY_CURRENT_PATH) ?: "/"
        tabs.forEachIndexed { i, tab ->
            val isActive = tab.match(path)
            // After detach() the cell list is empty, so a late call changes nothing.
            cells.getOrNull(i)?.let { (icon, label) ->
                icon.setColorFilter(if (isActive) active else inactive)
                label.setTextColor(if (isActive) active else inactive)
            }
        }
    }

    /** Bar content height in dp, excluding the system bar inset. */
    val heightDp = 58

    companion object {
        private const val KEY_CURRENT_PATH = "nav:currentPath"
        private const val KEY_PENDING_ROUTE = "nav:pendingRoute"
    }
}
