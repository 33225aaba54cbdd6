package com.garronia.app.webupdater

import android.content.Context
import android.util.Log
import com.garronia.app.BuildConfig
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.zip.ZipInputStream
import org.json.JSONObject

/**
 * WebUpdater — بروزرسانی OTA بستهٔ وب (bundle) بدون آپدیت اپ.
 *
 * ## مسیر بوت
 * [guardBeforeLoad] مسیر سرو Capacitor (`CapWebViewSettings.serverBasePath`) را روی بستهٔ نصب‌شده
 * می‌گذارد یا به بستهٔ داخل APK برمی‌گردد؛ [confirmActive] نسخهٔ فعال را سالم اعلام می‌کند.
 * نسخه‌ای که بعد از سه بوت تأیید نشود خراب علامت می‌خورد و کنار می‌رود.
 *
 * سنتینل (SharedPreferences «webupdater»):
 * ```
 *   nativeVersionCode : Int
 *   installed.version : Int
 *   installed.confirmed : Boolean
 *   installed.bootAttempts : Int
 *   bad.versions : Set<String>       → لیست سیاه
 *   lastCheck.at : Long              → زمان آخرین چک
 * ```
 *
 * ## مسیر چک
 * manifest.json ⇒ version > installed ⇒ دانلود zip ⇒ sha256 ⇒ استخراج به staging
 * ⇒ اعتبارسنجی (index.html) ⇒ rename به پوشهٔ نسخه ⇒ پاک‌سازی. در بوت بعدی اعمال می‌شود.
 */
class WebUpdater private constructor(context: Context) {

    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val capPrefs = app.getSharedPreferences(CAP_WEBVIEW_PREFS, Context.MODE_PRIVATE)
    private val otaRoot: File by lazy { File(app.filesDir, "ota").apply { mkdirs() } }

    private fun bundleDir(version: Int) = File(otaRoot, version.toString())

    /** The OTA version that the last [guardBeforeLoad] let the web view load. */
    private var bootedVersion = 0

    // ─────────────────────────────────────────────── مسیر بوت

    /** پیش از بارگذاری وب: وضعیت سنتینل را سالم می‌کند و مسیر فعال را تعیین می‌کند. */
    fun guardBeforeLoad() {
        bootedVersion = 0
        val nativeCode = prefs.getInt(KEY_NATIVE_CODE, 0)
        if (nativeCode != BuildConfig.VERSION_CODE) {
            // پوستهٔ بومی عوض شده: بستهٔ نصب‌شده کنار می‌رود و لیست سیاه پاک می‌شود
            val staleInstalled = prefs.getInt(KEY_VERSION, 0)
            if (staleInstalled > 0) rollback(staleInstalled)
            prefs.edit().putInt(KEY_NATIVE_CODE, BuildConfig.VERSION_CODE).remove(KEY_BAD).apply()
            return
        }
        val installed = prefs.getInt(KEY_VERSION, 0)
        if (installed == 0) return // بدون نصبِ OTA
        val dir = bundleDir(installed)
        if (!File(dir, "index.html").isFile) {
            Log.w(TAG, "بسته‌ی OTA v$installed ناقص است؛ بازگشت به بسته‌ی داخلی")
            rollback(installed)
            return
        }
        bootedVersion = installed
        // Each unconfirmed boot counts; with MAX_BOOT_ATTEMPTS = 3, boots 1–3 use the bundle and
        // the fourth marks it bad and rolls back.
        if (!prefs.getBoolean(KEY_CONFIRMED, false)) {
            val attempts = prefs.getInt(KEY_BOOT_ATTEMPTS, 0) + 1
            if (attempts > MAX_BOOT_ATTEMPTS) {
                // سه بوت بدون تأیید سلامت: نسخه خراب علامت می‌خورد و کنار می‌رود
                Log.w(TAG, "بسته‌ی OTA v$installed بعد از $MAX_BOOT_ATTEMPTS تلاش سالم بالا نیامد؛ خراب علامت خورد")
                markBad(installed)
                rollback(installed)
                return
            }
            // The attempt count is saved before the web content loads, so a crash during loading
            // still counts as a failed boot.
            prefs.edit().putInt(KEY_BOOT_ATTEMPTS, attempts).apply()
            capPrefs.edit().putString(CAP_SERVER_PATH, dir.absolutePath).apply()
            Log.i(TAG, "بوت با بسته‌ی OTA تأییدنشده v$installed (تلاش $attempts/$MAX_BOOT_ATTEMPTS)")
        } else if (capPrefs.getString(CAP_SERVER_PATH, null) != dir.absolutePath) {
            capPrefs.edit().putString(CAP_SERVER_PATH, dir.absolutePath).apply()
        }
    }

    /** نسخهٔ فعال را سالم اعلام می‌کند و شمارش بوت‌ها را صفر می‌کند. */
    fun confirmActive() {
        val installed = prefs.getInt(KEY_VERSION, 0)
        // Confirming twice, with nothing installed, or while an older bundle that booted before
        // this install is running does nothing.
        if (installed == 0 || installed != bootedVersion || prefs.getBoolean(KEY_CONFIRMED, false)) return
        prefs.edit().putBoolean(KEY_CONFIRMED, true).putInt(KEY_BOOT_ATTEMPTS, 0).apply()
        Log.i(TAG, "بسته‌ی OTA v$installed تأیید شد (سالم)")
    }

    // ─────────────────────────────────────────────────────── مسیر چک

    /** حداکثر هر دو ساعت یک‌بار مانیفست را چک می‌کند و نسخهٔ جدیدتر را دانلود و آماده می‌کند. */
    fun checkForUpdate() {
        try {
            val now = System.currentTimeMillis()
            // The timestamp is saved before the network work, so a failed check still waits the
            // full two hours before retrying.
            if (now - prefs.getLong(KEY_LAST_CHECK, 0) < MIN_CHECK_INTERVAL_MS) return
            prefs.edit().putLong(KEY_LAST_CHECK, now).apply()

            val manifest = fetchJson(BuildConfig.WEB_BUNDLE_MANIFEST_URL) ?: return
            val version = manifest.optInt("version", 0)
            val installed = prefs.getInt(KEY_VERSION, 0)
            // Blacklisted versions are never downloaded again, even if the manifest keeps offering
            // them; the list is cleared only when the native versionCode changes.
            if (version <= 0 || version <= installed || isBad(version)) return
            if (manifest.optInt("minNativeVersionCode", 0) > BuildConfig.VERSION_CODE) {
                Log.i(TAG, "بسته‌ی وب v$version به اپِ جدیدتر نیاز دارد؛ رد شد")
                return
            }
            val url = manifest.optString("url")
            if (url.isEmpty()) return
            val expectedHash = manifest.optString("sha256").lowercase()
            if (expectedHash.isEmpty()) {
                Log.w(TAG, "مانیفست بسته‌ی وب v$version فاقد sha256 است؛ رد شد")
                return
            }

            val zipFile = File(app.cacheDir, "ota-$version.zip")
            download(url, zipFile)
            // expectedHash is lowercased because sha256() always emits lowercase hex; an uppercase
            // manifest hash still matches.
            if (sha256(zipFile) != expectedHash) {
                Log.w(TAG, "sha256 بسته‌ی وب v$version نخواند؛ لغو شد")
                zipFile.delete()
                return
            }
            val staging = File(otaRoot, ".staging-$version")
            staging.deleteRecursively()
            unzip(zipFile, staging)
            zipFile.delete()
            if (!File(staging, "index.html").isFile) {
                Log.w(TAG, "بسته‌ی وب v$version فاقد index.html است؛ لغو شد")
                staging.deleteRecursively()
                return
            }

            val finalDir = bundleDir(version)
            // A leftover folder with the same version number is removed first, since renameTo
            // fails when the target exists.
            finalDir.deleteRecursively()
            if (!staging.renameTo(finalDir)) {
                // اگر rename نشد: کپی و حذف staging
                staging.copyRecursively(finalDir, overwrite = true)
                staging.deleteRecursively()
            }
            // A new install always starts unconfirmed with zero attempts, so the three-boot check
            // applies to it.
            prefs.edit()
                .putInt(KEY_VERSION, version)
                .putBoolean(KEY_CONFIRMED, false)
                .putInt(KEY_BOOT_ATTEMPTS, 0)
                .apply()
            capPrefs.edit().putString(CAP_SERVER_PATH, finalDir.absolutePath).apply()
            // Both the new version and the one it replaced are kept; every other numbered folder
            // and any staging folder is deleted.
            prune(setOf(version, installed))
            Log.i(TAG, "بسته‌ی وب v$version آماده شد؛ در بوت بعدی اعمال می‌شود")
        } catch (e: Exception) {
            // هر خطا فقط ثبت می‌شود
            Log.w(TAG, "چک به‌روزرسانی وب شکست خورد: ${e.message}")
        }
    }

    // ──────────────────────────────────────────────────────── سنتینل

    private fun rollback(version: Int) {
        // Removing serverBasePath makes Capacitor serve the bundle inside the APK.
        capPrefs.edit().remove(CAP_SERVER_PATH).apply() // → بسته‌ی داخل APK
        prefs.edit().remove(KEY_VERSION).remove(KEY_CONFIRMED).remove(KEY_BOOT_ATTEMPTS).apply()
        bundleDir(version).deleteRecursively()
    }

    private fun markBad(version: Int) {
        // The set returned by getStringSet must not be modified in place, so a copy is edited and
        // written back.
        val bad = (prefs.getStringSet(KEY_BAD, emptySet()) ?: emptySet()).toMutableSet()
        bad.add(version.toString())
        prefs.edit().putStringSet(KEY_BAD, bad).apply()
    }

    private fun isBad(version: Int) =
        prefs.getStringSet(KEY_BAD, emptySet())?.contains(version.toString()) == true

    /**
     * Non-directory files whose names are not staging names are kept.
     */
    private fun prune(keep: Set<Int>) {
        otaRoot.listFiles()?.forEach { file ->
            val version = file.name.toIntOrNull()
            val stale = file.isDirectory && (version == null || version !in keep)
            if (stale || file.name.startsWith(".staging-")) file.deleteRecursively()
        }
    }

    // ─────────────────────────────────────────────────────── I/O

    internal fun fetchJson(url: String): JSONObject? {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000; readTimeout = 8000
            requestMethod = "GET"; setRequestProperty("Accept", "application/json")
        }
        // The connection is closed even when the status is not 200 or the body is not valid JSON;
        // a parse failure throws and is caught in checkForUpdate.
        return try {
            if (conn.responseCode != 200) null
            else JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
        } finally {
            conn.disconnect()
        }
    }

    private fun download(url: String, dest: File) {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000; readTimeout = 30_000
            instanceFollowRedirects = true
        }
        try {
            if (conn.responseCode != 200) error("HTTP ${conn.responseCode}")
            // contentLength is -1 when the server sends no length, so the size cap only applies
            // when a length is declared; a stream with no declared length is copied in full.
            if (conn.contentLength in 1..Int.MAX_VALUE && conn.contentLength > MAX_BUNDLE_BYTES) {
                error("بسته خیلی بزرگ است (${conn.contentLength} بایت)")
            }
            conn.inputStream.use { input -> dest.outputStream().use { input.copyTo(it) } }
        } finally {
            conn.disconnect()
        }
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte is formatted as two lowercase hex digits, giving a 64-character string for
        // SHA-256.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun unzip(zip: File, targetDir: File) {
        targetDir.mkdirs()
        // The trailing separator stops a sibling such as ".staging-5x" from passing the prefix
        // test for ".staging-5".
        val root = targetDir.canonicalPath + File.separator
        ZipInputStream(zip.inputStream().buffered()).use { zin ->
            while (true) {
                val entry = zin.nextEntry ?: break
                val out = File(targetDir, entry.name)
                // zip-slip: ورودی‌ای که به بیرون از پوشهٔ مقصد می‌رسد پذیرفته نمی‌شود
                if (!out.canonicalPath.startsWith(root)) error("ورودی zip خارج از مسیر مقصد: ${entry.name}")
                if (entry.isDirectory) out.mkdirs()
                else {
                    out.parentFile?.mkdirs()
                    out.outputStream().use { zin.copyTo(it) }
                }
                zin.closeEntry()
            }
        }
    }

    companion object {
        private const val TAG = "WebUpdater"
        private const val PREFS = "webupdater"
        private const val CAP_WEBVIEW_PREFS = "CapWebViewSettings"
        private const val CAP_SERVER_PATH = "serverBasePath"

        private const val KEY_NATIVE_CODE = "nativeVersionCode"
        private const val KEY_VERSION = "installed.version"
        private const val KEY_CONFIRMED = "installed.confirmed"
        private const val KEY_BOOT_ATTEMPTS = "installed.bootAttempts"
        private const val KEY_BAD = "bad.versions"
        private const val KEY_LAST_CHECK = "lastCheck.at"

        private const val MIN_CHECK_INTERVAL_MS = 2 * 60 * 60_000L  // حداکثر یک چک در دو ساعت
        private const val MAX_BOOT_ATTEMPTS = 3
        private const val MAX_BUNDLE_BYTES = 40L * 1024 * 1024      // contentLength بزرگ‌تر ⇒ ردّ

        @Volatile
        private var instance: WebUpdater? = null

        fun get(context: Context): WebUpdater =
            instance ?: synchronized(this) {
                instance ?: WebUpdater(context).also { instance = it }
            }
    }
}
