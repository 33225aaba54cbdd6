/*
 * Exercises WebUpdater through whole launches: a manifest and a zip are served from ShopServer,
 * and each boot returns the index.html that the web view loaded. It covers a downloaded bundle
 * being used only from the next launch, the boot count before an unconfirmed bundle is dropped,
 * confirmation by web:ready, and dropping when the stored native version changes. It also covers
 * refusal of bad hashes, bundles without index.html, entries that escape the folder, bundles that
 * need a newer native version, and checks that come too early. Files under filesDir/ota/5 and the
 * webupdater preferences show the result.
 */
package com.garronia.app.webupdater

import android.content.Context
import com.garronia.app.AppTest
import com.garronia.app.MainActivity
import com.garronia.app.ShopServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class WebUpdaterTest : AppTest() {
    private val zipPath = "/app-bundle/web.zip"
    private val apkBundle = "file:///android_asset/public/index.html"
    /**
     * The manifest offers version 5, so an installed bundle lands in this folder.
     */
    private val installed get() = File(app.filesDir, "ota/5")
    private val prefs get() = app.getSharedPreferences("webupdater", Context.MODE_PRIVATE)

    /**
     * Each entry's content holds its own name, so different entry lists give different bytes and
     * hashes.
     */
    private fun zip(vararg entries: String) = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z -> entries.forEach { z.putNextEntry(ZipEntry(it)); z.write("<p>$it</p>".toByteArray()) } }
    }.toByteArray()

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * The hash is sent upper-cased, so a passing install shows that the comparison ignores case.
     */
    private fun offer(zip: ByteArray, sha: String = sha256(zip), minNative: Int = 0) {
        ShopServer.serve(zipPath, 200, zip)
        val manifest = JSONObject().put("version", 5).put("url", "https://shop-vendor.example$zipPath")
            .put("sha256", sha.uppercase()).put("minNativeVersionCode", minNative)
        ShopServer.serve("/app-bundle/manifest.json", 200, manifest.toString().toByteArray())
    }

    /** One launch of the app; [whileUp] runs before it is closed. */
    private fun boot(whileUp: (MainActivity) -> Unit = {}): String {
        // Each boot ends by destroying the activity, so the next launch runs guardBeforeLoad
        // again, as a new start would.
        val controller = launch()
        val url = shadowOf(controller.get().bridge.webView).lastLoadedUrl
        whileUp(controller.get())
        controller.pause().stop().destroy()
        return url
    }

    private fun check() {
        // Clearing the time of the last check keeps the check from being skipped as too early.
        prefs.edit().remove("lastCheck.at").commit()
        WebUpdater.get(app).checkForUpdate()
    }

    @Test
    fun unconfirmedBundleServesThreeBootsThenIsMarkedBadAndNeverFetchedAgain() {
        offer(zip("index.html", "js/app.js"))
        // The APK's bundle, still running after the download, says it is ready: that confirms nothing new.
        assertEquals(apkBundle, boot { Page(it).call("emit", JSONObject().put("event", "web:ready")) })
        // After this first boot the zip is unpacked on disk, even though it has not been loaded
        // yet.
        assertTrue(File(installed, "js/app.js").isFile)
        val ota = "file://${installed.absolutePath}/index.html"
        // Without web:ready, three boots load the downloaded bundle, then the fourth falls back to
        // the APK bundle and deletes the folder.
        repeat(3) { assertEquals(ota, boot()) }
        assertEquals(apkBundle, boot())
        assertFalse(installed.exists())

        // A later check offering the same version downloads nothing: the zip was fetched only once
        // in total.
        check()
        assertEquals(1, ShopServer.hits.count { it == zipPath })
        assertFalse(installed.exists())
    }

    @Test
    fun webReadyConfirmsTheBundleAndANewNativeVersionDropsIt() {
        offer(zip("index.html"))
        boot()
        // Confirmed during its first boot, the bundle keeps loading past the three-boot limit.
        boot { Page(it).call("emit", JSONObject().put("event", "web:ready")) }
        val ota = "file://${installed.absolutePath}/index.html"
        repeat(4) { assertEquals(ota, boot()) }

        // A stored native version that differs from this build's drops the bundle at the next
        // start.
        prefs.edit().putInt("nativeVersionCode", 1).commit()
        assertEquals(apkBundle, boot())
        assertFalse(installed.exists())
    }

    @Test
    fun refusesWrongHashMissingIndexEscapingEntriesNewerNativeAndEarlyChecks() {
        val good = zip("index.html")
        // A wrong hash, a missing index.html and a ../ entry are each refused, so nothing is
        // installed and no escaped.html appears in filesDir.
        offer(good, sha = sha256(zip("other.html")))
        check()
        offer(zip("app.js"))
        check()
        offer(zip("index.html", "../../escaped.html"))
        check()
        assertFalse(installed.exists())
        assertFalse(File(app.filesDir, "escaped.html").exists())

        // A manifest that needs native version 3 is refused before downloading: the zip count
        // stays at the three from the refusals above.
        offer(good, minNative = 3)
        check()
        assertEquals(3, ShopServer.hits.count { it == zipPath })
        assertFalse(installed.exists())

        // This call does not clear lastCheck.at, so it comes too soon and fetches nothing: only
        // the four earlier checks requested the manifest.
        offer(good)
        WebUpdater.get(app).checkForUpdate()
        assertFalse(installed.exists())
        assertEquals(4, ShopServer.hits.count { it == "/app-bundle/manifest.json" })
    }
}
