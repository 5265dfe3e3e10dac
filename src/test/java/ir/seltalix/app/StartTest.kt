/*
 * End-to-end tests that drive the app through Host on the phone configuration, with the
 * PinningLauncher shadow and native graphics so that bitmaps hold real pixels. Each test hands
 * Host a list of text steps, such as channel calls, widget placements, taps, waits, broadcasts and
 * notification taps. Host reports each outcome as a text line into out. The assertions read those
 * lines, mostly the channel replies filtered out by replies, and sometimes inspect live state such
 * as the placed widget's views or the running alarm service.
 */
package ir.seltalix.app

import android.appwidget.AppWidgetManager
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import ir.seltalix.app.examples.Host
import ir.seltalix.app.examples.PinningLauncher
import ir.seltalix.app.prayer.SoundAlarmService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The start as the README runs it: its device, its launcher, native graphics. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Host.PHONE, shadows = [PinningLauncher::class])
class StartTest {
    /**
     * Every line Host prints, in order; both run and replies read it, and JUnit makes a fresh
     * instance for each test.
     */
    private val out = ArrayList<String>()

    /**
     * watch sees each line as it is printed, so a test can sample app state at that exact moment,
     * as the alarm test does.
     */
    private fun run(vararg steps: String, watch: (String) -> Unit = {}) =
        Host(File("target/start-test")) { out.add(it); watch(it) }.run(steps.toList())

    /**
     * Replies are the two-space-indented success, not implemented and error lines; all other
     * output is ignored.
     */
    private fun replies() = out.filter { it.startsWith("  success") || it.startsWith("  not implemented") || it.startsWith("  error") }

    /** A JSON string argument as the step files write it: quotes escaped. */
    private fun quoted(json: String) = "\"" + json.replace("\"", "\\\"") + "\""

    @Test
    fun everyChannelAnswersAndAWidgetTapReachesTakeLaunch() {
        run(
            "call ir.seltalix.app/system getSystemTimeZone",
            "call ir.seltalix.app/sound_alarms keys",
            "call ir.seltalix.app/ongoing isShown {\"kind\":\"date\"}",
            "call ir.seltalix.app/device geofenceCount",
            "call ir.seltalix.app/home_widgets placed",
            "call ir.seltalix.app/device noSuchMethod",
            "place today 250 180",
            "back",
            "tap 1 w_header",
            "call ir.seltalix.app/home_widgets takeLaunch",
        )
        // The first six replies match the six calls in order; Etc/UTC is folded into UTC so either
        // zone name passes.
        assertEquals(
            listOf("  success: UTC", "  success: []", "  success: false", "  success: 0", "  success: []", "  not implemented"),
            replies().take(6).map { it.replace("Etc/UTC", "UTC") }
        )
        // The place step creates widget id 1, which the tap step then addresses.
        assertTrue(out.any { it.startsWith("  widget 1: ") })
        // Tapping widget 1's header stores a launch whose target is today, and takeLaunch returns
        // it as the last reply.
        assertEquals("  success: {target=today}", replies().last())
    }

    @Test
    fun aTappedNotificationSendsItsOwnIntent() {
        run(
            // Dart's notification, tapped on the lock screen, shows the app over the keyguard.
            "keyguard locked",
            "notify 5 {\"title\":\"Reminder\"}",
            "tapnote 5",
            "call ir.seltalix.app/system alarmAnswered",
            // The geofence reminder's route reaches Dart.
            "call ir.seltalix.app/device setGeofences {\"fences\":" + quoted("[{\"id\":\"home\",\"lat\":1,\"lng\":2,\"title\":\"Home\",\"route\":\"/tasks\"}]") + "}",
            "broadcast ir.seltalix.app.device.GEOFENCE {\"id\":\"home\",\"entering\":true}",
            "tapnote ${"home".hashCode()}",
        )
        // No step before alarmAnswered prints a reply, so index 0 is its answer: true for an app
        // shown over the locked keyguard by a notification tap.
        assertEquals("  success: true", replies()[0])
        // The entering broadcast posts a notification whose id is the fence id's hashCode; tapping
        // it sends the fence's route to Dart with target route.
        assertTrue(out.contains("  to dart: ir.seltalix.app/home_widgets launch {route=/tasks, target=route}"))
    }

    @Test
    fun aLaterAlarmGoesToTheRunningServiceAndItsDismissEndsIt() {
        fun entry(key: String) = "call ir.seltalix.app/sound_alarms put {\"entry\":" + quoted("{\"key\":\"$key\",\"at\":{now},\"title\":\"$key\"}") + "}"
        // The live alarm service, captured each time an activity of the prayer package starts.
        val playing = ArrayList<SoundAlarmService?>()
        run(
            entry("tea"), "wait 600", "alarms",
            entry("bus"), "wait 600", "alarms",
            "screen", "tapnote 23058 Dismiss",
        ) { if (it.startsWith("  started activity: ir.seltalix.app.prayer")) playing.add(SoundAlarmService.live?.get()) }
        assertEquals(2, playing.size)
        // Both alarms, 600 ms apart, found one and the same service instance.
        assertSame(playing[0], playing[1])
        assertTrue(out.any { it.startsWith("  PrayerAlarmActivity: [") && "bus" in it && "tea" !in it })
        // Destroyed once it stopped.
        assertNull(SoundAlarmService.live)
    }

    @Test
    fun aRowOfAScrollingCardTapsThroughTheListTemplate() {
        // Three rows k0 to k2 with ids t0 to t2 and occurrences 1000 to 1002.
        val items = (0 until 3).joinToString(",") { "{\"key\":\"k$it\",\"id\":\"t$it\",\"title\":\"Task $it\",\"date\":\"{today}\",\"occ\":${1000 + it}}" }
        run(
            "call ir.seltalix.app/home_widgets save {\"snapshot\":" + quoted("{\"today\":\"{today}\",\"lang\":\"en\",\"x\":{\"lists\":{\"upcoming\":{\"title\":\"Upcoming\",\"items\":[$items]}}}}") + "}",
            "place list 250 180",
            "taprow 1 upcoming 1 w_row_check",
            "call ir.seltalix.app/home_widgets takeToggles",
            "taprow 1 upcoming 2",
        )
        // Tapping the check box of row 1 queues a toggle for k1/t1, which takeToggles returns
        // first.
        assertTrue(replies().last(), replies().last().startsWith("  success: [{\"key\":\"k1\",\"id\":\"t1\","))
        // Tapping row 2 itself opens item t2 with occurrence 1002, which is 1000 + 2.
        assertTrue(out.contains("  to dart: ir.seltalix.app/home_widgets launch {itemId=t2, occurrence=1002, target=item}"))
    }

    @Test
    fun theLauncherPlacesAPinnedCardAndAnUnknownKindIsRefused() {
        run(
            "call ir.seltalix.app/home_widgets requestPin {\"kind\":\"water\"}",
            "call ir.seltalix.app/home_widgets requestPin {\"kind\":\"nosuch\"}",
            "call ir.seltalix.app/home_widgets placed",
        )
        // Only the known kind is pinned; placed then lists just that card, with an empty sel.
        assertEquals(listOf("  success: true", "  success: false", "  success: [{\"kind\":\"water\",\"sel\":\"\"}]"), replies())
        assertTrue(out.any { it.startsWith("  widget 1: ") })
    }

    @Test
    fun aNewsPictureShowsInTheHero() {
        val picture = File("src/test/resources/news/pictures/small.png").absolutePath
        run(
            "call ir.seltalix.app/home_widgets save {\"snapshot\":" + quoted("{\"today\":\"{today}\",\"lang\":\"en\",\"x\":{\"news\":{\"items\":[{\"title\":\"Term\",\"url\":\"https://news.example/t\",\"img\":\"$picture\"}]}}}") + "}",
            "place news 250 250",
        )
        // Reads the hero image from widget 1's views as the shadow AppWidgetManager holds them.
        val hero = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(1).findViewById<ImageView>(R.id.w_news_img)
        val bitmap = (hero.drawable as BitmapDrawable).bitmap
        // The picture's top is green; the fallback is the accent gradient.
        val top = bitmap.getPixel(bitmap.width / 2, bitmap.height / 20)
        // Green must exceed blue by more than 40 at that point; the failure message shows the
        // pixel in hex.
        assertTrue(Integer.toHexString(top), Color.green(top) > Color.blue(top) + 40)
    }
}
