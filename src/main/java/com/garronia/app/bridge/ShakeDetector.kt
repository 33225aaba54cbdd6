package com.garronia.app.bridge

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.sqrt

/**
 * تشخیص تکان: [SHAKES_REQUIRED] تکان با شدّتِ بیش از [SHAKE_THRESHOLD_G] (برحسب g)
 * که فاصله‌ی هر دو از [RESET_MS] بیشتر نباشد، onShake را صدا می‌زند؛ پس از آن تا
 * [COOLDOWN_MS] دوباره صدا زده نمی‌شود. نیروهایی که نزدیک‌تر از
 * [MIN_MS_BETWEEN_FORCES] به هم برسند نادیده گرفته می‌شوند.
 */
class ShakeDetector(private val onShake: () -> Unit) : SensorEventListener {

    private var sensorManager: SensorManager? = null

    private var lastForceAt = 0L
    private var lastShakeAt = 0L
    private var lastTriggeredAt = 0L
    private var shakeCount = 0

    fun start(context: Context) {
        val sm = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager ?: return
        val accelerometer = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return
        sensorManager = sm
        sm.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI)
    }

    fun stop() {
        sensorManager?.unregisterListener(this)
        sensorManager = null
        // Only the count is cleared; the timestamps remain, so the cooldown still applies after
        // restarting.
        shakeCount = 0
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type != Sensor.TYPE_ACCELEROMETER) return
        // Only the first three values are used, as x, y and z.
        val (x, y, z) = event.values
        // Dividing by standard gravity gives about 1.0 at rest; a reading of 2.3 needs roughly
        // 22.6 m/s² of total acceleration.
        val gForce = sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH
        if (gForce <= SHAKE_THRESHOLD_G) return

        val now = System.currentTimeMillis()
        // نیروهای خیلی نزدیک به هم یک تکان حساب می‌شوند.
        if (now - lastForceAt < MIN_MS_BETWEEN_FORCES) return
        lastForceAt = now
        // فاصله‌ی زیاد از تکان قبلی، شمارش را از اول شروع می‌کند.
        if (now - lastShakeAt > RESET_MS) shakeCount = 0
        lastShakeAt = now

        shakeCount++
        if (shakeCount >= SHAKES_REQUIRED && now - lastTriggeredAt > COOLDOWN_MS) {
            lastTriggeredAt = now
            shakeCount = 0
            onShake()
        }
    }

    companion object {
        private const val SHAKE_THRESHOLD_G = 2.3f    // آستانه‌ی شدّت تکان (برحسب g)
        private const val SHAKES_REQUIRED = 3             // تعداد تکان لازم
        private const val RESET_MS = 800L                 // بیش از این فاصله بین دو تکان ← شمارش از اول
        private const val MIN_MS_BETWEEN_FORCES = 120L    // حداقل فاصله‌ی دو نیروی شمرده‌شده
        private const val COOLDOWN_MS = 3000L             // حداقل فاصله‌ی دو اجرای onShake
    }
}
