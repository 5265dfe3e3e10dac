/*
 * Runs the news widget job end to end against a local NewsServer that serves test resources: an
 * items file and a pictures folder found beside /news/items.json on the classpath. refreshIfStale
 * schedules a JobScheduler job carrying the API URL. run() builds JobParameters by reflection,
 * starts the service and waits on its shadow until jobFinished. The job and fetchNow store the
 * section in the seltalix_news_widget preferences, which stored() and NewsWidgetFeed.section read
 * back.
 */
package ir.seltalix.app.widgets

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Context
import android.graphics.BitmapFactory
import android.os.PersistableBundle
import ir.seltalix.newsserver.NewsServer
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NewsWidgetJobTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * The folder holding /news/items.json; the other items files and the pictures folder are
     * looked up inside it.
     */
    private val data = File(javaClass.getResource("/news/items.json")!!.toURI()).parentFile!!

    private fun server(enabled: Boolean = true, items: String = "items.json") =
        NewsServer(0, File(data, items).toPath(), File(data, "pictures").toPath(), enabled)

    private fun stored() = ctx.getSharedPreferences("seltalix_news_widget", Context.MODE_PRIVATE)
        .getString("section", null)?.let(::JSONObject)

    /** The job as the OS runs it: its extras handed over in JobParameters, until jobFinished. */
    private fun run(job: JobInfo): Boolean {
        // Takes the first JobParameters constructor that has a PersistableBundle parameter,
        // whatever its other parameters are.
        val ctor = JobParameters::class.java.constructors.first { c ->
            c.parameterTypes.contains(PersistableBundle::class.java)
        }
        // Fills each parameter by its type: the job's extras for the bundle, its id for an int,
        // false for a boolean and null for anything else.
        val params = ctor.parameterTypes.map {
            when (it) {
                PersistableBundle::class.java -> job.extras
                Int::class.java -> job.id
                Boolean::class.java -> false
                else -> null
            }
        }
        val service = Robolectric.setupService(NewsWidgetJob::class.java)
        val shadow = shadowOf(service)
        // onStartJob must answer true, which means the work goes on until jobFinished is called.
        assertTrue(service.onStartJob(ctor.newInstance(*params.toTypedArray()) as JobParameters))
        // Polls for up to 30 seconds in 20 ms steps, because the job finishes asynchronously.
        val deadline = System.nanoTime() + 30_000_000_000L
        while (!shadow.getIsJobFinished() && System.nanoTime() < deadline) Thread.sleep(20)
        assertTrue(shadow.getIsJobFinished())
        // True when the job finished without asking to be rescheduled.
        return !shadow.getIsRescheduleNeeded()
    }

    @Test
    fun staleSectionSchedulesTheJobWhichCachesPicturesAndStoresTheSection() {
        // The once-per-5-minutes guard lives as long as the sandbox; an earlier render may have set it.
        NewsWidgetFeed::class.java.getDeclaredField("lastTry").apply { isAccessible = true }.setLong(null, 0L)
        server().use { srv ->
            NewsWidgetFeed.refreshIfStale(ctx, JSONObject().put("api", srv.url()))
            // single() also checks that exactly one job is pending, and that it carries the URL.
            val job = ctx.getSystemService(JobScheduler::class.java).allPendingJobs.single()
            assertEquals(srv.url(), job.extras.getString("api"))
            assertTrue(run(job))

            val section = NewsWidgetFeed.section(ctx, null)!!
            assertEquals(srv.url(), section.getString("api"))
            // The section was just written, so it is fresh by the clock.
            assertFalse(NewsWidgetFeed.stale(section))
            // Undated and ftp items dropped; newest first; the 404 picture leaves "img" empty.
            val items = section.getJSONArray("items")
            val titles = (0 until items.length()).map { items.getJSONObject(it).getString("title") }
            assertEquals(
                listOf("Exam halls announced", "Library opens late during exams",
                    "Spring term timetable is out", "Sports day moved to Thursday"),
                titles,
            )
            assertEquals("Campus", items.getJSONObject(2).getString("source"))
            assertEquals("", items.getJSONObject(0).getString("img"))
            assertEquals("", items.getJSONObject(3).getString("img"))
            // Items 1 and 2 have pictures cached under filesDir/news_widget; decoding them checks
            // that real image files were written.
            val widths = listOf(1, 2).map { i ->
                val path = items.getJSONObject(i).getString("img")
                assertTrue(path.startsWith(File(ctx.filesDir, "news_widget").path))
                BitmapFactory.decodeFile(path).width
            }
            assertEquals(listOf(200, 480), widths)
        }
    }

    @Test
    fun disabledFeedStoresAnEmptyFreshSectionAndAnErrorStatusStoresNothing() {
        server(items = "absent.json").use { srv ->
            assertFalse(NewsWidgetFeed.fetchNow(ctx, srv.url()))
            assertNull(stored())
        }
        server(enabled = false).use { srv ->
            assertTrue(NewsWidgetFeed.fetchNow(ctx, srv.url() + "/"))
            val section = stored()!!
            assertEquals(srv.url(), section.getString("api"))
            assertEquals(0, section.getJSONArray("items").length())
            assertFalse(NewsWidgetFeed.stale(section))
        }
    }
}
