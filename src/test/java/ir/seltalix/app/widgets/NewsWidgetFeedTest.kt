/*
 * Tests the steps of NewsWidgetFeed that need no network. parse turns a raw items object into
 * widget items, stale judges a stored section's age, and section chooses between a given section
 * and the one stored in shared preferences. parse takes a base URL, a language and a picture
 * callback that receives an id and an absolute URL and answers a local path or null. Here that
 * callback is a lambda, so no picture is actually fetched.
 */
package ir.seltalix.app.widgets

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NewsWidgetFeedTest {
    /**
     * A valid item by default; day sets publishedAt in March 2025. Tests break one field at a time
     * to see which items survive.
     */
    private fun item(id: String, day: Int, image: Any? = null) = JSONObject()
        .put("id", id).put("title", "t$id").put("url", "https://news.example/$id")
        .put("publishedAt", "2025-03-%02dT08:00:00Z".format(day)).put("source", "s$id")
        .apply { if (image != null) put("image", image) }

    private fun titles(items: JSONArray) =
        (0 until items.length()).map { items.getJSONObject(it).getString("title") }

    @Test
    fun parseKeepsValidItemsAndResolvesPicturesAndSources() {
        val asked = mutableListOf<Pair<String, String>>()
        val list = JSONArray()
            .put(item("aaaa0001", 1, "img/a.png").put("sourceName", JSONObject().put("fa", "F").put("en", "E")))
            .put(item("aaaa0002", 2, "https://cdn.example/b.png").put("sourceName", JSONObject().put("fa", "F")))
            .put(item("aaaa0003", 3, JSONObject.NULL))
            .put(item("aaaa0004", 4, "/c.png"))
            .put(item("aaaa0005", 5).apply { remove("publishedAt") })
            .put(item("aaaa0006", 6).put("url", "ftp://news.example/6"))
            .put(item("aaaa0007", 7).put("publishedAt", "yesterday"))
            .put(item("", 8))
            .put(item("aaaa0009", 9).put("title", ""))
        // Relative image paths are resolved against this base URL before the callback sees them.
        val out = NewsWidgetFeed.parse(JSONObject().put("items", list), "http://127.0.0.1:1", "en") { id, url ->
            asked += id to url
            // Answering null makes that picture fail.
            if (id == "aaaa0004") null else "/cache/$id.jpg"
        }
        // Items 5 to 9 are dropped: no date, an ftp URL, an unparsable date, an empty id and an
        // empty title. The rest come newest first, day 4 down to day 1.
        assertEquals(listOf("taaaa0004", "taaaa0003", "taaaa0002", "taaaa0001"), titles(out))
        // Only string images reach the callback. img/a.png and /c.png are resolved against the
        // base, the https URL passes unchanged, and the JSON null image is never asked for.
        assertEquals(
            listOf("aaaa0001" to "http://127.0.0.1:1/img/a.png",
                "aaaa0002" to "https://cdn.example/b.png", "aaaa0004" to "http://127.0.0.1:1/c.png"),
            asked.sortedBy { it.first },
        )
        // A failed picture and a JSON null image both leave "img" empty.
        assertEquals(listOf("", "", "/cache/aaaa0002.jpg", "/cache/aaaa0001.jpg"),
            (0 until 4).map { out.getJSONObject(it).getString("img") })
        // The language's source name, else the Persian one, else the plain source.
        assertEquals(listOf("saaaa0004", "saaaa0003", "F", "E"),
            (0 until 4).map { out.getJSONObject(it).getString("source") })
        // at is publishedAt in epoch milliseconds, here for the newest item, day 4.
        assertEquals(java.time.Instant.parse("2025-03-04T08:00:00Z").toEpochMilli(), out.getJSONObject(0).getLong("at"))
    }

    @Test
    fun atMostEightItemsPicturedOnesFirst() {
        val list = JSONArray()
        // Seven items without pictures for days 10 to 16, then three with pictures for days 1 to
        // 3.
        for (d in 10..16) list.put(item("bbbb00$d", d))
        for (d in 1..3) list.put(item("cccc000$d", d, "/p$d.png"))
        val out = NewsWidgetFeed.parse(JSONObject().put("items", list), "http://127.0.0.1:1", "en") { id, _ -> id }
        // Ten valid items go in and eight come out, in exactly this order.
        assertEquals(
            listOf("tbbbb0014", "tbbbb0013", "tbbbb0012", "tbbbb0011", "tbbbb0010",
                "tcccc0003", "tcccc0002", "tcccc0001"),
            titles(out),
        )
    }

    @Test
    fun staleAfterTwentyFiveMinutesAndTheNewerSectionWins() {
        val now = 10_000_000_000L
        // 25 minutes in milliseconds. An age of exactly max is still fresh, and one millisecond
        // more is stale.
        val max = 25L * 60 * 1000
        // A missing section, or one without at, counts as stale.
        assertTrue(NewsWidgetFeed.stale(null, now))
        assertTrue(NewsWidgetFeed.stale(JSONObject(), now))
        assertFalse(NewsWidgetFeed.stale(JSONObject().put("at", now - max), now))
        assertTrue(NewsWidgetFeed.stale(JSONObject().put("at", now - max - 1), now))

        val ctx = RuntimeEnvironment.getApplication()
        val given = JSONObject().put("at", 200L)
        // With nothing stored and nothing given, section answers null.
        assertNull(NewsWidgetFeed.section(ctx, null))
        // With nothing stored, the given section is returned as the very same object.
        assertSame(given, NewsWidgetFeed.section(ctx, given))
        // Writes a section dated 200 straight into the preferences that section() reads.
        ctx.getSharedPreferences("seltalix_news_widget", Context.MODE_PRIVATE).edit()
            .putString("section", JSONObject().put("at", 200L).put("k", "stored").toString()).commit()
        // At equal times, 200 against 200, the given section wins.
        assertSame(given, NewsWidgetFeed.section(ctx, given))
        // put changes given in place to 199, older than the stored 200, so the stored section
        // wins.
        assertEquals("stored", NewsWidgetFeed.section(ctx, given.put("at", 199L))!!.getString("k"))
        assertEquals("stored", NewsWidgetFeed.section(ctx, null)!!.getString("k"))
    }
}
