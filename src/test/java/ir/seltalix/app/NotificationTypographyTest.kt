/*
 * Robolectric tests of NotificationTypography and of the passes that restyle posted notifications.
 * Notifications are posted through the shadowed NotificationManager, and the main looper's clock
 * is moved forward by hand so that delayed passes can run. The tests then check which
 * notifications came back marked as styled. Other tests call styled, canRepost and canStyle
 * directly to pin down the inbox layout and each rule that allows or blocks restyling.
 */
package ir.seltalix.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Plain notifications re-posted in the app's layouts: when the restyling runs, and which it touches. */
@RunWith(RobolectricTestRunner::class)
class NotificationTypographyTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nm = app.getSystemService(NotificationManager::class.java)

    /**
     * Every builder posts on channel "c", and the restyled copy must keep it, as checked in the
     * first test.
     */
    @Before
    fun channel() = nm.createNotificationChannel(NotificationChannel("c", "c", NotificationManager.IMPORTANCE_DEFAULT))

    private fun builder(title: String?) = Notification.Builder(app, "c")
        .setSmallIcon(R.drawable.ic_stat_seltalix).setContentTitle(title).setContentText("body")

    /** Re-posted in the app's layouts. */
    private fun styled(id: Int) = nm.activeNotifications.first { it.id == id }.notification.let {
        // Both marks are required: the styled extra and FLAG_ONLY_ALERT_ONCE. Kotlin's infix and
        // binds tighter than !=, so the flag test is (flags and X) != 0; first throws if no active
        // notification has the id.
        it.extras.getBoolean(NotificationTypography.EXTRA_STYLED) && it.flags and Notification.FLAG_ONLY_ALERT_ONCE != 0
    }

    /**
     * Only id 1 is plain; id 2 has the alarm category and id 3 has a progress bar, and the tests
     * expect neither to be restyled.
     */
    private fun postPlainAndAlarm() {
        nm.notify(1, builder("plain").build())
        nm.notify(2, builder("alarm").setCategory(Notification.CATEGORY_ALARM).build())
        nm.notify(3, builder("progress").setProgress(10, 3, false).build())
    }

    /**
     * Runs every main-looper task due within the next ms milliseconds of the shadow clock.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun restyleNotificationsRepostsOnlyPlainOnes() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // After this 600 ms and the 300 ms below, only 900 ms have passed, which is under the
        // application's 1.5 s first pass, so any styling of id 1 must come from the channel call.
        idle(600)
        postPlainAndAlarm()
        // A sentinel that tells "no reply yet" apart from a success carrying null.
        var reply: Any? = "none"
        activity.flutterEngine.dartExecutor.callFromDart("ir.seltalix.app/system", "restyleNotifications", null,
            object : MethodChannel.Result {
                override fun success(result: Any?) { reply = result }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
                override fun notImplemented() {}
            })
        // The null reply is already there before any idling, while the reposting is checked only
        // after 300 ms on the looper.
        assertEquals(null, reply)
        idle(300)
        assertTrue(styled(1))
        assertFalse(styled(2) || styled(3))
        val restyled = nm.activeNotifications.first { it.id == 1 }.notification
        assertEquals("c", restyled.channelId)
        assertEquals("plain", text(restyled.contentView, R.id.n_title))
    }

    @Test
    fun restyledAtTheApplicationsStartAndOnResume() {
        // SeltalixApplication was created for this test: its first pass comes 1.5 s after.
        postPlainAndAlarm()
        // Waits exactly the 1.5 s the application's first pass needs.
        idle(1500)
        assertTrue(styled(1))
        assertFalse(styled(2))
        nm.notify(4, builder("later").build())
        // A fresh activity's resume schedules another pass, which picks up the notification posted
        // after the first one.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        idle(500)
        assertTrue(styled(4))
    }

    /**
     * Inflates the RemoteViews into real views under a throwaway parent so that text can be read
     * by id.
     */
    private fun inflate(views: android.widget.RemoteViews): View = views.apply(app, FrameLayout(app))

    private fun text(views: android.widget.RemoteViews, id: Int) = inflate(views).findViewById<TextView>(id).text.toString()

    @Test
    fun inboxShowsSevenLinesAndTheLastOneCollapsed() {
        val lines = Array<CharSequence>(9) { "line $it" }.also { it[4] = " " }
        val source = builder("inbox").setContentText(null)
            .setStyle(Notification.InboxStyle().also { s -> lines.forEach { s.addLine(it) } }.setSummaryText("9 new")).build()
        val out = NotificationTypography.styled(app, source)
        assertEquals("line 8", text(out.contentView, R.id.n_body))
        val big = inflate(out.bigContentView)
        val rows = big.findViewById<ViewGroup>(R.id.n_lines)
        assertEquals(7, rows.childCount)
        assertEquals("line 5", (rows.getChildAt(4) as TextView).text.toString())
        assertEquals(View.GONE, big.findViewById<View>(R.id.n_body).visibility)
        assertEquals("9 new", big.findViewById<TextView>(R.id.n_summary).text.toString())
        // Styled once only; no title, nothing to style.
        assertSame(out, NotificationTypography.styled(app, out))
        val untitled = builder(" ").build()
        // A title of only a space counts as having no title, so the notification comes back
        // unchanged.
        assertSame(untitled, NotificationTypography.styled(app, untitled))
        // Styling builds a new notification rather than returning the source.
        assertNotSame(source, out)
    }

    @Test
    fun rules() {
        val none = 0
        // The auto-cancel flag and the message category do not block reposting.
        assertTrue(NotificationTypography.canRepost(Notification.FLAG_AUTO_CANCEL, Notification.CATEGORY_MESSAGE, false))
        for (flag in listOf(Notification.FLAG_INSISTENT, Notification.FLAG_FOREGROUND_SERVICE, Notification.FLAG_GROUP_SUMMARY)) {
            // Each of these flags alone blocks reposting, as do the true third argument and the
            // alarm and call categories below.
            assertFalse(NotificationTypography.canRepost(flag, null, false))
        }
        assertFalse(NotificationTypography.canRepost(none, null, true))
        assertFalse(NotificationTypography.canRepost(none, Notification.CATEGORY_ALARM, false))
        assertFalse(NotificationTypography.canRepost(none, Notification.CATEGORY_CALL, false))

        // The baseline that can be styled: Android O, no earlier styling, no custom views, no
        // progress or chronometer, a null template and a title.
        val plain = NotificationTypography.Facts(Build.VERSION_CODES.O, false, false, null, false, false, true)
        assertTrue(NotificationTypography.canStyle(plain))
        for (template in listOf("", Notification.BigTextStyle::class.java.name, "androidx.core.app.NotificationCompat\$InboxStyle")) {
            // An empty template name, BigTextStyle and the compat InboxStyle all pass like a null
            // template.
            assertTrue(template, NotificationTypography.canStyle(plain.copy(template = template)))
        }
        for (f in listOf(plain.copy(sdk = Build.VERSION_CODES.N_MR1), plain.copy(alreadyStyled = true),
            plain.copy(hasCustomViews = true), plain.copy(template = Notification.MessagingStyle::class.java.name),
            plain.copy(hasProgress = true), plain.copy(chronometer = true), plain.copy(hasTitle = false))) {
            // Each copy changes one fact from the baseline, so each failure pins one rule: N_MR1
            // is below the minimum SDK, and the others are prior styling, custom views,
            // MessagingStyle, progress, a chronometer and a missing title.
            assertFalse(f.toString(), NotificationTypography.canStyle(f))
        }
    }
}
