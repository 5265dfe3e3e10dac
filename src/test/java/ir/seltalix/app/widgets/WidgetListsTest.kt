package ir.seltalix.app.widgets

import android.content.Intent
import android.widget.FrameLayout
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import unnamed.EncoderBase

/** The rows of a scrolling card (WidgetListService) and a row's tap (WidgetClickActivity). */
@RunWith(RobolectricTestRunner::class)
class WidgetListsTest {
    private val b = WidgetBench()

    private fun tapRow(fill: Intent) =
        Robolectric.buildActivity(WidgetClickActivity::class.java, fill.setClass(b.ctx, WidgetClickActivity::class.java)).setup().get()

    @Test
    fun theServiceServesEveryRowAndARowTapTogglesOrOpens() {
        // More rows than a card shows at once (and than it hands over without the service).
        val items = JSONArray()
        for (i in 0 until 60) items.put(JSONObject().put("key", "k$i").put("id", "t$i").put("title", "Task $i").put("occ", 1000L + i))
        b.store(JSONObject().put("lists", JSONObject().put("upcoming", JSONObject().put("title", "Upcoming").put("items", items))))
        val service = Robolectric.setupService(WidgetListService::class.java)
        val rows = service.onGetViewFactory(WidgetListService.intent(b.ctx, 7, "upcoming"))
        rows.onCreate()
        rows.onDataSetChanged()
        assertEquals(60, rows.count)
        val ids = (0 until 60).map(rows::getItemId)
        assertEquals(60, ids.toSet().size)
        assertTrue("Task 59" in WidgetBench.texts(rows.getViewAt(59)!!.apply(b.ctx, FrameLayout(b.ctx))))

        // The check of row 3: the toggle is recorded and the reloaded rows show it under the same ids.
        val row = WidgetViews.rows(WidgetData.load(b.ctx), "upcoming")!![3]
        assertTrue(tapRow(WidgetClickActivity.toggleFill(row)).isFinishing)
        rows.onDataSetChanged()
        assertEquals(ids, (0 until 60).map(rows::getItemId))
        assertEquals(listOf(3), WidgetViews.rows(WidgetData.load(b.ctx), "upcoming")!!.withIndex().filter { it.value.done }.map { it.index })

        // The row itself opens the item at its occurrence.
        tapRow(WidgetClickActivity.openFill(row))
        assertEquals(mapOf("target" to "item", "itemId" to "t3", "occurrence" to 1003L), EncoderBase.readLaunch(b.started()))
    }

    @Test
    fun aRowIdKeepsItsPositionAndItsRowWhateverTheHashSign() {
        val row = WidgetItem("k", "i", null, "", "t", "", 0, false, true, 0, 0, "2026-01-01")
        val hash = "2026-01-01|k".hashCode()
        assertTrue(hash < 0)
        val id = WidgetListService.stableId(row, 2)
        assertEquals(2L, id ushr 32)
        assertEquals(hash, id.toInt())
        assertEquals(id, WidgetListService.stableId(row.copy(title = "other"), 2))
        assertNotEquals(id, WidgetListService.stableId(row.copy(key = "k2"), 2))
    }
}
