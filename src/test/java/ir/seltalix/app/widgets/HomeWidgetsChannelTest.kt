/*
 * Checks the home-widgets method channel through WidgetBench, which starts MainActivity, answers
 * Dart's side of calls and plays the launcher placing, dropping and tapping widgets. Most tests
 * call b.start() before any channel call; the launch test instead starts the app from the intent a
 * tap produced. b.toDart collects what the app sends to Dart, so its size counts placedChanged
 * reports.
 */
package ir.seltalix.app.widgets

import android.content.ComponentName
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The `ir.seltalix.app/home_widgets` channel as Dart and the launcher use it. */
@RunWith(RobolectricTestRunner::class)
class HomeWidgetsChannelTest {
    /**
     * A fresh bench for each test instance. Its init installs the Dart side that records calls.
     */
    private val b = WidgetBench()

    /**
     * Snapshot data: a water card at n out of a goal of 8, and the route that tapping it opens.
     */
    private fun water(n: Int) = JSONObject().put("water", JSONObject().put("n", n).put("goal", 8))
        .put("routes", JSONObject().put("water", "/health/water"))

    @Test
    fun saveRedrawsPlacedWidgetsAndANewPlacementReachesDart() {
        b.start()
        val id = b.place(WaterWidgetProvider::class.java)
        // The first water widget sends placedChanged with no arguments.
        assertEquals(listOf("placedChanged" to null), b.toDart)
        // placed answers a JSON string that lists each placed kind with its selection, empty here.
        assertEquals("""[{"kind":"water","sel":""}]""", b.call("placed"))

        // save answers null and redraws widgets already placed, so 5/8 shows up without a new
        // placement.
        assertNull(b.call("save", mapOf("snapshot" to b.snapshot(water(5)))))
        assertTrue(b.texts(id).toString(), "5/8" in b.texts(id))
    }

    @Test
    fun onlyAKindNotPlacedBeforeIsReported() {
        b.start()
        val first = b.place(WaterWidgetProvider::class.java)
        val second = b.place(WaterWidgetProvider::class.java)
        // A second water widget adds no report.
        assertEquals(1, b.toDart.size)
        b.place(DateWidgetProvider::class.java)
        assertEquals(2, b.toDart.size)
        // Water goes: the placements shrink, which is not reported.
        b.remove(first); b.remove(second)
        // onDisabled is called by hand, because remove() only drops the widget from the shadow
        // manager.
        WaterWidgetProvider().onDisabled(b.ctx)
        b.idle()
        assertEquals(2, b.toDart.size)
        // kindsOf turns the placed JSON into a set of kind keys.
        assertEquals(setOf("date"), HomeWidgets.kindsOf(b.call("placed") as String))
    }

    @Test
    fun catalogueDescribesEveryKindAndRequestPinAsksTheLauncher() {
        b.start()
        b.place(WaterWidgetProvider::class.java)
        @Suppress("UNCHECKED_CAST")
        val rows = b.call("catalogue", mapOf("lang" to "en")) as List<Map<String, Any?>>
        // One row for each kind, in WidgetKind.entries order.
        assertEquals(WidgetKind.entries.map { it.key }, rows.map { it["kind"] })
        val water = rows.single { it["kind"] == "water" }
        // placed is the number of water widgets, 1; pinnable is false because the shadow manager
        // does not yet support pinning.
        assertEquals(listOf("Water", "health", "Health", 1, false), listOf("label", "category", "categoryLabel", "placed", "pinnable").map { water[it] })
        // The bundled preview is a PNG.
        assertEquals(0x89.toByte(), (water["preview"] as ByteArray)[0])
        assertEquals("teacher", rows.single { it["kind"] == "teachToday" }["gate"])

        // Before pin support is switched on, requestPin answers false.
        assertEquals(false, b.call("requestPin", mapOf("kind" to "date")))
        shadowOf(b.manager).setRequestPinAppWidgetSupported(true)
        // An unknown kind answers false even with pin support.
        assertEquals(false, b.call("requestPin", mapOf("kind" to "nope")))
        assertEquals(true, b.call("requestPin", mapOf("kind" to "date")))
        // A granted pin request places exactly one date widget.
        assertEquals(1, b.manager.getAppWidgetIds(ComponentName(b.ctx, DateWidgetProvider::class.java)).size)
    }

    @Test
    fun aTapThatOpensTheAppReachesDartByTakeLaunchOrAsLaunch() {
        b.store(water(1))
        val quickAdd = b.place(QuickAddWidgetProvider::class.java)
        val water = b.place(WaterWidgetProvider::class.java)
        // The app is not running: the tap's intent starts it, and Dart takes the launch once.
        b.tap(quickAdd, "w_btn")
        // The tap's activity intent is what starts MainActivity.
        b.start(b.started()!!)
        assertEquals(mapOf("target" to "quickAdd"), b.call("takeLaunch"))
        assertNull(b.call("takeLaunch"))

        // While it runs, the tap comes as a `launch` call.
        b.tap(water, "w_root")
        // newIntent hands the tap to the running activity.
        b.main.newIntent(b.started()!!)
        assertEquals("launch" to mapOf("target" to "route", "route" to "/health/water"), b.toDart.last())
        // A launch delivered by a call leaves nothing for takeLaunch.
        assertNull(b.call("takeLaunch"))
    }
}
