package ir.seltalix.app

import ir.seltalix.app.examples.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun everyChannelAnswersAndAWidgetTapReachesTakeLaunch() {
        val out = ArrayList<String>()
        Host(File("target/start-test"), { out.add(it) }).run(
            listOf(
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
        )
        val replies = out.filter { it.startsWith("  success") || it.startsWith("  not implemented") || it.startsWith("  error") }
        assertEquals(
            listOf("  success: UTC", "  success: []", "  success: false", "  success: 0", "  success: []", "  not implemented"),
            replies.take(6).map { it.replace("Etc/UTC", "UTC") }
        )
        assertTrue(out.any { it.startsWith("  widget 1: ") })
        assertEquals("  success: {target=today}", replies.last())
    }
}
