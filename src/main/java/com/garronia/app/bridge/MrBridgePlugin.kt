package com.garronia.app.bridge

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * پل حالت/رویداد بین پوسته‌ی بومی و وب.
 *
 * - `getState` / `setState` / `getAllState`: حالت مشترک در `SharedStateStore`.
 * - `emit`: انتشار رویداد روی [NativeEventBus].
 * - `openStore`: باز کردن صفحه‌ی همین اپ در فروشگاه به‌ترتیب بازار (`bazaar://`) →
 *   مایکت (`myket://`) → گوگل‌پلی (`market://`)، و پس از آن صفحه‌ی وب بازار و مایکت.
 *   پارامتر اختیاری `store` (bazaar|myket|play) فقط همان مسیر بومی را پیش از
 *   صفحه‌های وب امتحان می‌کند. اگر هیچ‌کدام باز نشود، خطا برمی‌گردد.
 *
 * `stateChange` و `nativeEvent` به وب فرستاده می‌شوند.
 */
@CapacitorPlugin(name = "MrBridge")
class MrBridgePlugin : Plugin() {

    companion object {
        /** کانال رویداد واحد → وب. */
        const val BRIDGE_TO_WEB = "bridge:toWeb"
    }

    /**
     * Lazy so the context is not touched before the plugin has one.
     */
    private val store: SharedStateStore by lazy { SharedStateStore.get(context) }

    private val stateListener: (String, String?) -> Unit = { key, value ->
        notifyListeners("stateChange", JSObject().put("key", key).put("value", value))
    }

    private val busListener: (JSObject) -> Unit = { data ->
        notifyListeners("nativeEvent", data)
    }

    override fun load() {
        // Registration here is paired with the removals in handleOnDestroy; without them the
        // process-wide store and bus would keep this plugin's listeners alive.
        store.addListener(stateListener)
        NativeEventBus.subscribe(BRIDGE_TO_WEB, busListener)
    }

    override fun handleOnDestroy() {
        store.removeListener(stateListener)
        NativeEventBus.unsubscribe(BRIDGE_TO_WEB, busListener)
    }

    @PluginMethod
    fun emit(call: PluginCall) {
        val event = call.getString("event") ?: return call.reject("event لازم است")
        // A missing data object becomes an empty JSObject, so subscribers never receive null.
        val data = call.getObject("data", JSObject()) ?: JSObject()
        NativeEventBus.publish(event, data)
        call.resolve()
    }

    @PluginMethod
    fun setState(call: PluginCall) {
        val key = call.getString("key") ?: return call.reject("key لازم است")
        // The key must be present even when its value is null, because a null value deletes the
        // key; a missing key is rejected so it cannot delete by accident.
        if (!call.data.has("value")) return call.reject("value لازم است (برای حذف، null بفرستید)")
        // A number or boolean is kept as its text, not read as null.
        store.set(key, if (call.data.isNull("value")) null else call.data.get("value").toString())
        call.resolve()
    }

    @PluginMethod
    fun getState(call: PluginCall) {
        val key = call.getString("key") ?: return call.reject("key لازم است")
        call.resolve(JSObject().put("value", store.get(key)))
    }

    @PluginMethod
    fun getAllState(call: PluginCall) {
        val state = JSObject()
        store.snapshot().forEach { (k, v) -> state.put(k, v) }
        call.resolve(JSObject().put("state", state))
    }

    @PluginMethod
    fun openStore(call: PluginCall) {
        val pkg = context.packageName
        // A missing or unknown value such as "foo" falls through to the else branch and tries all
        // three native stores in order.
        val preferred = call.getString("store")?.lowercase()

        // مسیرهای مستقیم هر فروشگاه (هر کدام یک فروشگاه مشخص را باز می‌کنند).
        val bazaarUri = Uri.parse("bazaar://details?id=$pkg")
        val myketUri = Uri.parse("myket://details?id=$pkg")
        val playUri = Uri.parse("market://details?id=$pkg")

        val nativeUris = when (preferred) {
            "bazaar" -> listOf(bazaarUri)
            "myket" -> listOf(myketUri)
            "play" -> listOf(playUri)
            else -> listOf(bazaarUri, myketUri, playUri)
        }

        // صفحه‌های وب بعد از همه‌ی مسیرهای بومی امتحان می‌شوند.
        val webUris = listOf(
            Uri.parse("https://cafebazaar.ir/app/$pkg"),
            Uri.parse("https://myket.ir/app/$pkg"),
        )

        // Native URIs come before the web pages, so a web page opens only after every native route
        // in the list has failed; with a preferred store, only that one native route is tried
        // first.
        for (uri in nativeUris + webUris) {
            // NEW_TASK is added because the activity is started from the plugin's context, which
            // may not be an Activity.
            val intent = Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // برای طرح‌های بازار و مایکت، بسته‌ی خودِ فروشگاه صریح می‌شود.
            when (uri.scheme) {
                "myket" -> intent.setPackage("ir.mservices.market")
                "bazaar" -> intent.setPackage("com.farsitel.bazaar")
            }
            try {
                // Only ActivityNotFoundException moves on to the next URI; any other exception
                // from startActivity leaves this loop and the call is not resolved here.
                context.startActivity(intent)
                // The resolved "opened" value is the URI that actually started an activity, so the
                // web side can tell which store or page was used.
                call.resolve(JSObject().put("opened", uri.toString()))
                return
            } catch (_: ActivityNotFoundException) {
                // مسیر بعدی امتحان می‌شود.
            }
        }

        call.reject("هیچ فروشگاهی برای باز کردن صفحه‌ی اپ پیدا نشد")
    }
}
