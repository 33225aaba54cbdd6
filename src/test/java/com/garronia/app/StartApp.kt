/*
 * Launches MainActivity once, with an optional route taken from the route system property, lets
 * the main looper run for one second, then draws the window into an ARGB bitmap and writes it as a
 * PNG to target/app.png. Native graphics mode is needed so that drawing produces real pixels.
 */
package com.garronia.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as the home screen does, with Robolectric as the phone:
 * `mvn -B test -Dtest=StartApp [-Droute=/SheetPrice]`. Saves a picture of its window to target/app.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        // An empty -Droute= is treated like no route.
        System.getProperty("route")?.takeIf { it.isNotEmpty() }?.let { intent.putExtra("route", it) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // One second of looper time lets posted layout and listener work run before the window is
        // drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val window = activity.window.decorView
        // Uses the decor view's laid-out size; a width or height of zero would make createBitmap
        // throw.
        val picture = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(picture))
        File("target/app.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Started MainActivity; route extra: ${intent.getStringExtra("route")}; picture: target/app.png")
    }
}
