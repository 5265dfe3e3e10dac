/*
 * Fetches a news list over HTTP, reduces it to at most eight dated headlines with optional
 * pictures, stores the result in shared preferences and asks HomeWidgets to redraw. The get,
 * fetch, parse and picture methods form one chain: get returns the raw body, fetch builds the
 * section object, parse filters and orders the items, and picture downsizes each image and caches
 * it as a JPEG under filesDir. refreshIfStale uses section and stale to pick the newer of the
 * caller's copy and the stored copy, and schedules NewsWidgetJob with the API base when that copy
 * is older than 25 minutes. fetchNow lets only one fetch run at a time, through the running flag.
 */
package ir.seltalix.app.widgets

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.PersistableBundle
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/** Native news feed for the home widgets. */
object NewsWidgetFeed {
    private const val PREFS = "seltalix_news_widget"
    private const val KEY = "section"
    private const val MAX_ITEMS = 8
    /**
     * Caps the news JSON at 512 KiB; a larger body makes get return null, so the whole fetch
     * fails.
     */
    private const val MAX_BYTES = 512 * 1024
    private const val MAX_IMG_BYTES = 2 * 1024 * 1024
    private const val MAX_IMG_EDGE = 480
    /**
     * 25 minutes, that is 1,500,000 ms, measured from a section's "at" stamp.
     */
    private const val MAX_AGE_MS = 25L * 60 * 1000
    private const val RETRY_MS = 5L * 60 * 1000
    private const val JOB_ID = 0x6E657773
    private const val DEFAULT_API = "https://api.seltalix.ir"
    /**
     * Set while fetchNow runs, so an overlapping call returns false at once instead of fetching
     * twice.
     */
    private val running = AtomicBoolean(false)
    /**
     * Time of the last scheduling attempt in refreshIfStale, kept only in memory for this process.
     */
    @Volatile private var lastTry = 0L

    /** Status code and body; null on any failure or when the body exceeds [maxBytes]. */
    private fun get(url: String, maxBytes: Int): Pair<Int, ByteArray>? {
        val conn = URL(url).openConnection() as HttpURLConnection
        return try {
            conn.connectTimeout = 15_000
            conn.readTimeout = 15_000
            conn.setRequestProperty("Accept", "application/json, image/*")
            val code = conn.responseCode
            // A non-200 response comes back with an empty body; callers check the code and give
            // up.
            if (code != HttpURLConnection.HTTP_OK) return Pair(code, ByteArray(0))
            val buf = ByteArrayOutputStream()
            conn.inputStream.use { input ->
                val chunk = ByteArray(16 * 1024)
                while (true) {
                    val n = input.read(chunk)
                    if (n < 0) return@use
                    buf.write(chunk, 0, n)
                    // Checked after each chunk, so a body of exactly maxBytes passes and one more
                    // byte yields null; finally still disconnects.
                    if (buf.size() > maxBytes) return null // capped, never partial
                }
            }
            Pair(code, buf.toByteArray())
        } catch (_: Throwable) {
            null
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Returns null on a network failure or a non-200 response; a JSON parse error is thrown up to
     * fetchNow's catch. A disabled feed still gets a fresh "at" stamp with empty items, so stale
     * stops firing for 25 minutes.
     */
    private fun fetch(context: Context, api: String, lang: String): JSONObject? {
        val (code, body) = get("$api/v1/news", MAX_BYTES) ?: return null
        if (code != HttpURLConnection.HTTP_OK) return null
        val root = JSONObject(String(body))
        val out = JSONObject()
            .put("route", "/news")
            .put("at", System.currentTimeMillis())
            .put("api", api)
            .put("native", true)
        if (!root.optBoolean("enabled", true)) return out.put("items", JSONArray())
        return out.put("items", parse(root, api, lang) { id, url -> picture(context, id, url) })
    }

    /**
     * Allows 8 to 64 hex digits or hyphens, as in a UUID, which keeps the id usable as a plain
     * file name.
     */
    private val ID_RE = Regex("^[0-9a-fA-F-]{8,64}$")

    /** Absolute path of the cached picture for an item, null on any
     *  failure. One file per id. */
    private fun picture(context: Context, id: String, url: String): String? {
        if (!ID_RE.matches(id)) return null
        val dir = File(context.filesDir, "news_widget").apply { mkdirs() }
        val out = File(dir, "$id.jpg")
        // Already cached for this id.
        if (out.isFile && out.length() > 0L) return out.absolutePath
        // Any exception while decoding or writing gives null; the inner returns leave picture
        // directly.
        return runCatching {
            val (code, body) = get(url, MAX_IMG_BYTES) ?: return null
            if (code != HttpURLConnection.HTTP_OK) return null
            // Decode bounds first, then a power-of-two subsample
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(body, 0, body.size, bounds)
            if (bounds.outWidth <= 0) return null
            var sample = 1
            // For a 2000 px wide image, 2000/2 and 2000/4 are at least 480 but 2000/8 is 250, so
            // sample ends at 4 and the decode is about 500 px wide.
            while (bounds.outWidth / (sample * 2) >= MAX_IMG_EDGE) sample *= 2
            val src = BitmapFactory.decodeByteArray(
                body, 0, body.size,
                BitmapFactory.Options().apply { inSampleSize = sample },
            ) ?: return null
            // Keeps the aspect ratio: a 500×375 decode becomes 480×360.
            val bmp = if (src.width > MAX_IMG_EDGE) {
                Bitmap.createScaledBitmap(
                    src,
                    MAX_IMG_EDGE,
                    (src.height * MAX_IMG_EDGE.toFloat() / src.width).toInt()
                        .coerceAtLeast(1),
                    true,
                )
            } else src
            val encoded = ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.JPEG, 78, encoded)
            if (bmp !== src) bmp.recycle()
            src.recycle()
            // Writes to a .part file and renames it, so the cache check above never takes a
            // half-written JPEG; a failed rename gives null.
            if (!File(dir, "$id.jpg.part").apply { writeBytes(encoded.toByteArray()) }
                .renameTo(out)) return null
            out.absolutePath
        }.getOrNull()
    }

    private fun langOf(context: Context): String {
        // Language of the stored widget snapshot, else the device's if fa or ar, else English.
        val stored = runCatching {
            context.applicationContext
                .getSharedPreferences("seltalix_home_widgets", Context.MODE_PRIVATE)
                .getString("snapshot", null)?.let { JSONObject(it).optString("lang") }
        }.getOrNull()
        // An empty stored language counts as none and falls back to the device locale.
        return stored?.ifEmpty { null}
            ?: Locale.getDefault().language.let { if (it == "fa" || it == "ar") it else "en" }
    }

    /**
     * images maps an item id and an absolute image URL to a local path or null, and null becomes
     * an empty "img".
     */
    internal fun parse(
        root: JSONObject,
        api: String,
        lang: String,
        images: (String, String) -> String?,
    ): JSONArray {
        data class Headline(
            val id: String,
            val title: String,
            val url: String,
            val source: String,
            val at: Long,
            val img: String?,
        )

        val list = root.optJSONArray("items") ?: JSONArray()
        // Drops entries that are not objects, lack an id or title, have a non-http(s) url, or
        // whose publishedAt is not an ISO-8601 instant.
        val items = (0 until list.length()).mapNotNull { i ->
            val entry = list.optJSONObject(i) ?: return@mapNotNull null
            val id = entry.optString("id")
            val title = entry.optString("title")
            val url = entry.optString("url")
            if (id.isEmpty() || title.isEmpty()
                || !(url.startsWith("https://") || url.startsWith("http://"))) {
                return@mapNotNull null
            }
            val at = runCatching {
                Instant.parse(entry.optString("publishedAt")).toEpochMilli()
            }.getOrElse { return@mapNotNull null }
            val sourceName = entry.optJSONObject("sourceName")
            /**
             * optString turns a JSON null into the text "null", which is treated as no image; a
             * relative "img/a.jpg" becomes api + "/img/a.jpg".
             */
            val img = entry.optString("image").takeIf { value ->
                value.isNotEmpty() && value != "null"
            }?.let { url ->
                if (url.startsWith("http")) url
                else api + if (url.startsWith("/")) url else "/$url"
            }
            Headline(
                id = id,
                title = title,
                url = url,
                source = sourceName?.optString(lang)?.takeIf { it.isNotEmpty() }
                    ?: sourceName?.optString("fa")?.takeIf { it.isNotEmpty() }
                    ?: entry.optString("source"),
                at = at,
                img = img,
            )
        }
        // Items with pictures come first; picture-less ones only fill up to MAX_ITEMS.
        return JSONArray(
            items.partition { it.img != null }.let { (imaged, imageless) ->
                (imaged + imageless).take(MAX_ITEMS)
            }.sortedByDescending { it.at }.map { n ->
                JSONObject()
                    .put("title", n.title)
                    .put("url", n.url)
                    .put("source", n.source)
                    .put("at", n.at)
                    .put("img", n.img?.let { images(n.id, it) } ?: "")
            },
        )
    }

    fun refreshIfStale(context: Context, root: JSONObject?) {
        val app = context.applicationContext
        val section = section(app, root)
        if (!stale(section)) return
        // A blank "api" in the caller's section turns refreshing off.
        val api = root?.optString("api", DEFAULT_API) ?: DEFAULT_API
        if (api.isBlank()) return
        val now = System.currentTimeMillis()
        if (now - lastTry < RETRY_MS) return
        // Set before scheduling, so a failed schedule still waits five minutes before the next
        // attempt.
        lastTry = now
        runCatching {
            val scheduler = app.getSystemService(JobScheduler::class.java) ?: return
            // JobScheduler replaces a pending job that has the same id, so repeated calls leave
            // one job queued.
            scheduler.schedule(
                JobInfo.Builder(JOB_ID, ComponentName(app, NewsWidgetJob::class.java))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setExtras(PersistableBundle().apply { putString("api", api) })
                    .build(),
            )
        }.onFailure { Log.w("SeltalixWidgets", "News job not scheduled", it) }
    }

    /** Newer of the given section and the one stored by our own fetch. */
    fun section(context: Context, root: JSONObject?): JSONObject? {
        val stored = stored(context) ?: return root
        if (root == null) return stored
        // On equal stamps the caller's section wins.
        return if (stored.optLong("at") > root.optLong("at")) stored else root
    }

    fun stale(section: JSONObject?, now: Long = System.currentTimeMillis()): Boolean =
        section == null || now - section.optLong("at") > MAX_AGE_MS

    fun fetchNow(context: Context, api: String): Boolean {
        if (!running.compareAndSet(false, true)) return false
        return try {
            // Trims trailing slashes so "host/" still yields "host/v1/news".
            val base = api.trimEnd('/')
            val fresh = fetch(context, base, langOf(context))
            if (fresh == null) return false
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY, fresh.toString()).apply()
            // Runs after the stored section changes, so the redraw sees the new data.
            HomeWidgets.updateAll(context)
            true
        } catch (e: Throwable) {
            Log.w("SeltalixWidgets", "News fetch failed", e)
            false
        } finally {
            running.set(false)
        }
    }

    /**
     * A missing or unparsable stored value yields null.
     */
    private fun stored(context: Context): JSONObject? = runCatching {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)
            ?.let(::JSONObject)
    }.getOrNull()
}
