/*
 * Checks the tap path of the cards. WidgetActionReceiver gets taps either as broadcasts or through
 * direct onReceive calls, and drops a tap with no date or with a mood out of range. It stores the
 * others in the "actions" or "toggles" queue in preferences and sends one "togglesChanged" message
 * toward Dart for each stored tap. takeActions and takeToggles hand each queue over once and then
 * return "[]". Each queue keeps only its newest 200 entries. WidgetData.parse replays queued taps
 * onto a snapshot only when the snapshot is dated today.
 */
package ir.seltalix.app.widgets

import android.content.Intent
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Tap actions on the cards: WidgetActionReceiver, the queues and their replay onto the snapshot. */
@RunWith(RobolectricTestRunner::class)
class WidgetTapsTest {
    /**
     * The bench gives the context, the preferences, the messages sent to Dart and calls into the
     * host used by these tests.
     */
    private val b = WidgetBench()

    /** A card's tap as its PendingIntent delivers it. */
    private fun action(vararg extras: Pair<String, Any>) = Intent(b.ctx, WidgetActionReceiver::class.java)
        .setAction(WidgetActionReceiver.ACTION).apply {
            // Int and Boolean extras keep their type and everything else becomes a string, so ids
            // and dates arrive as strings, as they do from a PendingIntent.
            for ((k, v) in extras) when (v) {
                is Int -> putExtra(k, v)
                is Boolean -> putExtra(k, v)
                else -> putExtra(k, v.toString())
            }
        }

    /**
     * Turns a JSON array of objects into a Kotlin list.
     */
    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

    @Test
    fun tapsAreRecordedRedrawnToldAndHandedOverOnce() {
        b.store(JSONObject().put("water", JSONObject().put("n", 3).put("goal", 8)))
        b.start()
        val water = b.place(WaterWidgetProvider::class.java)
        // Cleared after placing the widget, so only the taps below are counted.
        b.toDart.clear()
        // The water button's tap is the first action queued, ahead of the broadcasts.
        b.tap(water, "w_btn")
        val d = b.today
        for (tap in listOf(
            action("t" to "habit", "id" to "h1", "date" to d),
            action("t" to "qaza", "key" to "fajr", "date" to d),
            action("t" to "chore", "id" to "c1", "date" to d),
            action("t" to "dhikr", "id" to "z1", "date" to d),
            action("t" to "med", "key" to "m1@8", "id" to "m1", "date" to d, "done" to false),
            action("t" to "mood", "v" to 4, "date" to d),
            action("t" to "mood", "v" to 6, "date" to d),
            action("t" to "water"),
            action("t" to "toggle", "key" to "k1", "id" to "i1", "date" to d, "done" to true),
        )) b.ctx.sendBroadcast(tap)
        // Broadcasts are delivered only when the looper idles, so nothing is checked before this.
        b.idle()

        // The water tap shows on the card at once; the mood out of range and the undated tap are dropped.
        assertTrue(b.texts(water).toString(), "4/8" in b.texts(water))
        // Eight stored taps give eight messages: the water button, five valid actions, mood 4 and
        // the toggle. The mood of 6 and the undated water tap give none.
        assertEquals(List(8) { "togglesChanged" to null }, b.toDart)
        val actions = JSONArray(b.call("takeActions") as String).objects()
        assertEquals(listOf("water", "habit", "qaza", "chore", "dhikr", "med", "mood"), actions.map { it.getString("t") })
        assertTrue(actions.all { it.getString("date") == d })
        // The habit tap had no done extra yet is stored as done true; the med tap keeps the false
        // it was sent with.
        assertEquals(listOf(true, false), listOf(actions[1], actions[5]).map { it.getBoolean("done") })
        assertEquals(4, actions[6].getInt("v"))
        // A second take returns an empty array, so each queue is handed over only once.
        assertEquals("[]", b.call("takeActions"))
        val toggles = JSONArray(b.call("takeToggles") as String).objects()
        assertEquals(listOf("k1|i1|true"), toggles.map { "${it["key"]}|${it["id"]}|${it["done"]}" })
        assertEquals("[]", b.call("takeToggles"))
    }

    @Test
    fun eachQueueKeepsTheNewest200() {
        val receiver = WidgetActionReceiver()
        for (i in 0 until 205) {
            receiver.onReceive(b.ctx, action("t" to "dhikr", "id" to "z$i", "date" to b.today))
            receiver.onReceive(b.ctx, action("t" to "toggle", "key" to "k$i", "id" to "i", "date" to b.today))
        }
        for ((queue, field, prefix) in listOf(Triple("actions", "id", "z"), Triple("toggles", "key", "k"))) {
            val kept = JSONArray(b.prefs.getString(queue, null)).objects().map { it.getString(field) }
            assertEquals((5 until 205).map { "$prefix$it" }, kept)
        }
    }

    @Test
    fun queuedTapsReplayOntoTodaysSnapshotOnly() {
        val d = b.today
        val queue = JSONArray()
        listOf(
            """{"t":"habit","id":"h1","done":true}""", """{"t":"habit","id":"h1","done":true}""",
            """{"t":"qaza","key":"fajr"}""", """{"t":"chore","id":"c1"}""", """{"t":"dhikr","id":"z1","n":1}""",
            """{"t":"med","key":"m1","done":false}""", """{"t":"mood","v":2}""", """{"t":"water","n":1}""",
        ).forEach { queue.put(JSONObject(it).put("date", d)) }
        // A water tap from yesterday with n 5, which must not reach today's snapshot.
        queue.put(JSONObject().put("t", "water").put("n", 5).put("date", LocalDate.now().minusDays(1).toString()))
        b.prefs.edit().putString("actions", queue.toString())
            .putString("toggles", """[{"key":"k1","id":"i1","date":"$d","done":true}]""").commit()
        fun x() = JSONObject("""{
            "habits":[{"id":"h1","done":false,"streak":2}], "water":{"n":3},
            "qaza":{"owed":5,"doneToday":0,"prayers":[{"p":"fajr","owed":2}]},
            "chores":{"rows":[{"id":"c1","done":false}]}, "dhikr":{"id":"z1","count":33,"target":33},
            "meds":[{"key":"m1","done":true}], "mood":{"v":5}}""")
        fun snapshot(date: String) = JSONObject().put("today", date).put("x", x()).put("done", 1).put("total", 3)
            .put("items", JSONArray("""[{"key":"k1","id":"i1","done":false},{"key":"k2","id":"i2","done":true}]"""))

        // The water count goes from 3 to 4 because only today's n 1 applies; the n 5 dated
        // yesterday does not.
        val data = WidgetData.parse(b.ctx, snapshot(d), d)
        val x = data.x
        // A repeated habit tap moves the streak once.
        assertEquals("true 1.0 3", x.getJSONArray("habits").getJSONObject(0).let { "${it["done"]} ${it["p"]} ${it["streak"]}" })
        // The fajr tap lowers that prayer's owed from 2 to 1 and the total from 5 to 4, and raises
        // doneToday from 0 to 1.
        assertEquals("1 4 1", x.getJSONObject("qaza").let { "${it.getJSONArray("prayers").getJSONObject(0)["owed"]} ${it["owed"]} ${it["doneToday"]}" })
        assertTrue(x.getJSONObject("chores").getJSONArray("rows").getJSONObject(0).getBoolean("done"))
        // One tap moves the dhikr count from 33 to 34, and round is expected to be 1.
        assertEquals("34 1", x.getJSONObject("dhikr").let { "${it["count"]} ${it["round"]}" })
        assertFalse(x.getJSONArray("meds").getJSONObject(0).getBoolean("done"))
        assertEquals(2, x.getJSONObject("mood").getInt("v"))
        assertEquals(4, x.getJSONObject("water").getInt("n"))
        // The pending toggle marks its item done and moves the count.
        assertEquals(listOf(true, true), data.items!!.map { it.done })
        assertEquals(2, data.done)

        // Yesterday's snapshot gets none of them.
        val yesterday = LocalDate.now().minusDays(1).toString()
        // A snapshot dated yesterday comes back with its x exactly as built, so no queued tap is
        // applied.
        assertEquals(x().toString(), WidgetData.parse(b.ctx, snapshot(yesterday), d).x.toString())
    }
}
