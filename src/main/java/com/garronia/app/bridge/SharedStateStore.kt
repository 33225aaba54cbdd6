package com.garronia.app.bridge

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.CopyOnWriteArrayList

/**
 * حافظه‌ی مشترک بومی.
 *
 * یک store عامِ کلید/مقدار روی SharedPreferences که پایدار می‌ماند و تغییرات را
 * به شنونده‌ها خبر می‌دهد؛ [MrBridgePlugin] یکی از شنونده‌هاست و تغییرات را به
 * وب (`stateChange`) می‌فرستد. مقدار null کلید را حذف می‌کند.
 */
class SharedStateStore private constructor(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private val listeners = CopyOnWriteArrayList<(String, String?) -> Unit>()

    fun get(key: String): String? = prefs.getString(key, null)

    fun set(key: String, value: String?) {
        // Equal values return early without writing or notifying, so setting an unchanged value,
        // or null on a missing key, fires no stateChange.
        if (prefs.getString(key, null) == value) return
        // apply() writes asynchronously, but the in-memory value is already updated, so listeners
        // and later get calls see the new value.
        prefs.edit().apply { if (value == null) remove(key) else putString(key, value) }.apply()
        listeners.forEach { it(key, value) }
    }

    fun snapshot(): Map<String, String> =
        prefs.all.mapNotNull { (k, v) -> (v as? String)?.let { k to it } }.toMap()

    fun addListener(listener: (key: String, value: String?) -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: (key: String, value: String?) -> Unit) {
        listeners.remove(listener)
    }

    companion object {
        private const val PREFS = "mr_shared_state"

        @Volatile private var instance: SharedStateStore? = null

        fun get(context: Context): SharedStateStore =
            instance ?: synchronized(this) {
                // The application context is kept, so the singleton never holds an Activity; the
                // second null check stops two threads from each creating an instance.
                instance ?: SharedStateStore(context).also { instance = it }
            }
    }
}
