/*
 * Builds JSON widget snapshots, stores them in the app's widget preferences and binds widgets in
 * Robolectric's AppWidgetManager shadow, so tests can read back what each card draws. A test
 * normally calls snapshot, with optional overrides, then save, then place for each kind, and
 * finally texts or find on the drawn view. place reads the stored snapshot through WidgetData.load
 * when it is called, so save must come first. A widget drawn earlier keeps its old content until
 * something redraws it. Widget ids come from one counter on this object, starting at 100 and
 * rising with each place call.
 */
package ir.seltalix.app.widgets

import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Test helper: saves widget snapshots as Dart does and places widgets as a launcher does. */
object WidgetFixture {
    /**
     * Looked up on every access rather than cached, so it always follows the application
     * Robolectric currently holds.
     */
    val app: Application get() = RuntimeEnvironment.getApplication()
    val manager: AppWidgetManager get() = AppWidgetManager.getInstance(app)
    /**
     * Gives an ISO date relative to the local today; for example day(1) is tomorrow and day(-8) is
     * eight days ago. It is used both for snapshot dates and for row dates.
     */
    fun day(plus: Long = 0): String = LocalDate.now().plusDays(plus).toString()
    /**
     * Milliseconds in one hour, used to set event start and end times relative to the snapshot's
     * base time.
     */
    private const val HOUR = 3_600_000L
    /**
     * Never reset, so ids stay unique across every place call made on this object.
     */
    private var nextId = 100

    /**
     * Puts each argument in order, so nested objects, arrays and doubles such as the weight values
     * keep their position.
     */
    fun arr(vararg o: Any): JSONArray = JSONArray().apply { o.forEach { put(it) } }
    /**
     * With org.json, putting a null value removes the key instead of storing it, so a pair like
     * "x" to null leaves that key out.
     */
    fun obj(vararg p: Pair<String, Any?>): JSONObject = JSONObject().apply { p.forEach { put(it.first, it.second) } }

    /**
     * key and id are both set to key. By default the row is dated today, has an empty time, has
     * start and end at 0 and is not done.
     */
    fun row(key: String, title: String, time: String = "", start: Long = 0L, end: Long = 0L, done: Boolean = false,
            date: String = day()) =
        obj("key" to key, "id" to key, "title" to title, "time" to time, "start" to start, "end" to end,
            "done" to done, "date" to date)

    /**
     * The count always equals the number of rows given, so a card's count and its items cannot
     * disagree.
     */
    private fun list(vararg rows: JSONObject) = obj("count" to rows.size, "items" to arr(*rows))

    /** A snapshot in English dated [today], with data for every kind; [x] entries are added to or replace `x`. */
    fun snapshot(today: String = day(), vararg x: Pair<String, Any?>): JSONObject {
        // Read once, so every relative time below shares one base; for example "Team sync" runs
        // from t+2h to t+3h.
        val t = System.currentTimeMillis()
        // Seven days, from three days ago to three days ahead. Each weekday label is the first two
        // letters of the enum name, so MONDAY gives "MO". The same list fills focusWeek, reports
        // and week.
        val week = (-3L..3L).map { LocalDate.now().plusDays(it) }
            .map { obj("iso" to "$it", "wd" to it.dayOfWeek.name.take(2), "day" to "${it.dayOfMonth}", "n" to 2, "min" to 40, "done" to 3) }
        // The first day of the current month, used as the month's "first" value and as the start
        // of its cells.
        val first = LocalDate.now().withDayOfMonth(1)
        // One cell per day of the current month, so a 31-day month gives 31 cells numbered 1 to
        // 31.
        val cells = (0 until first.lengthOfMonth()).map { first.plusDays(it.toLong()) }.map { obj("d" to "${it.dayOfMonth}", "iso" to "$it") }
        // The same class object serves as the only class today and as the next class, so both
        // teaching kinds show "Algebra 7B".
        val cls = obj("key" to "c1", "classId" to "c1", "title" to "Algebra 7B", "time" to "10:00", "students" to 24, "room" to "Room 12")
        // Per-kind payloads, placed under the snapshot's "x" key.
        val data = obj(
            "lists" to obj("upcoming" to list(row("u1", "Dentist visit", date = day(1))), "inbox" to list(row("i1", "Call the plumber")),
                "overdue" to list(row("o1", "Pay the rent")), "reviews" to list(row("r1", "Review chapter 3")),
                "assigned" to list(row("a1", "Draft the report"))),
            "upcoming" to arr(row("n1", "Team sync", "15:00", t + 2 * HOUR, t + 3 * HOUR)),
            "meds" to arr(obj("key" to "m1", "id" to "m1", "name" to "Vitamin D", "time" to "08:00")),
            "nutrition" to obj("kcal" to 1200, "target" to 2000),
            "weight" to obj("values" to arr(72.5, 72.1, 71.8), "latest" to "71.8", "unit" to "kg", "delta" to "-0.7", "trend" to -1),
            "focusWeek" to obj("days" to arr(*week.toTypedArray()), "totalLabel" to "4h 40m", "streak" to 5),
            "focus" to obj("today" to 50, "goal" to 120, "todayLabel" to "50m"),
            "prayer" to obj("on" to true, "city" to "Tehran", "days" to arr(obj("iso" to day(), "list" to arr(
                obj("k" to "fajr", "t" to "04:30", "ms" to t + HOUR), obj("k" to "maghrib", "t" to "19:30", "ms" to t + 5 * HOUR))))),
            "ramadan" to obj("startIso" to day(20)),
            "exams" to arr(obj("id" to "e1", "title" to "Physics final", "iso" to day(5))),
            "konkur" to obj("iso" to day(90)),
            "projects" to arr(obj("id" to "p1", "title" to "Garden shed", "p" to 0.4)),
            "meetings" to arr(row("mt1", "Budget review", "11:00", t + HOUR, t + 2 * HOUR)),
            "shifts" to arr(row("s1", "Night ward", "22:00", t + 4 * HOUR, t + 12 * HOUR)),
            "teaching" to obj("today" to arr(cls), "next" to cls),
            "timetable" to arr(row("tt1", "Chemistry", "08:00")),
            "notes" to arr(obj("id" to "nt1", "title" to "Shopping", "snip" to "Milk, eggs")),
            "note" to obj("nt1" to obj("title" to "Shopping", "body" to "Milk, eggs and bread")),
            "mood" to obj("v" to 4),
            "habits" to arr(obj("id" to "h1", "name" to "Read", "emoji" to "📖", "p" to 0.5, "streak" to 3)),
            "goals" to arr(obj("id" to "g1", "title" to "Run 100 km", "p" to 0.456)),
            "routines" to arr(obj("id" to "rt1", "name" to "Morning routine", "steps" to 3, "done" to 2)),
            "reports" to obj("days" to arr(*week.toTypedArray()), "rate" to 80, "done" to 21),
            "countdowns" to arr(obj("id" to "cd1", "title" to "Holiday trip", "iso" to day(12))),
            "occasions" to arr(obj("id" to "oc1", "title" to "Mum's birthday", "iso" to day(3))),
            "water" to obj("n" to 3, "goal" to 8),
            "week" to arr(*week.toTypedArray()),
            "months" to arr(obj("first" to "$first", "last" to "${first.plusDays(first.lengthOfMonth() - 1L)}",
                "title" to "This month", "wds" to arr("M", "T", "W", "T", "F", "S", "S"), "cells" to arr(*cells.toTypedArray()))),
            "money" to obj("next" to obj("id" to "b1", "iso" to day(1), "title" to "Electricity bill", "amount" to "450,000"),
                "upcoming" to arr(obj("id" to "b2", "iso" to day(5), "title" to "Internet", "amount" to "120,000"))),
            "flashcards" to obj("count" to 12),
            "reading" to obj("pagesToday" to 12, "pagesGoal" to 20, "booksThisYear" to 4,
                "books" to arr(obj("id" to "b1", "title" to "Dune", "page" to 120, "pages" to 600))),
            "news" to obj("at" to t, "api" to "", "items" to arr(
                obj("title" to "Rain expected this weekend", "url" to "https://news.example/rain", "source" to "Daily"))),
            "qaza" to obj("owed" to 10, "prayers" to arr(obj("p" to "fajr", "owed" to 6), obj("p" to "isha", "owed" to 4))),
            "dhikr" to obj("id" to "d1", "name" to "Subhan Allah", "count" to 31, "target" to 33, "round" to 31),
            "chores" to obj("rows" to arr(obj("id" to "ch1", "title" to "Take out the bins"))),
            "nextShift" to obj("next" to obj("id" to "ns1", "code" to "N", "title" to "Night shift")),
            "bookings" to arr(row("bk1", "Haircut", "17:00", t + 3 * HOUR, t + 4 * HOUR)),
            "grades" to obj("value" to "17.5", "fraction" to 0.875, "courses" to 6),
            "timetableWeek" to obj("days" to arr(obj("wd" to "Mon", "cells" to arr(obj("title" to "Maths"))))),
        )
        // put adds a new key or replaces an existing one, and a null value removes the key, so
        // callers can add gates or routes or remove a kind's data.
        x.forEach { data.put(it.first, it.second) }
        // The day header uses fixed labels ("Monday", "March 2027", "19 Esfand 1405") whatever
        // today is. done 1 of total 3 is what the tests expect PROGRESS to show as 33%.
        return obj("lang" to "en", "rtl" to false, "today" to today,
            "days" to arr(obj("date" to today, "title" to "Monday, 1 March", "weekday" to "Monday", "day" to "1",
                "monthYear" to "March 2027", "others" to "19 Esfand 1405")),
            "done" to 1, "total" to 3,
            "items" to arr(row("t1", "Buy flowers", "10:00"), row("t2", "Water the plants", done = true),
                row("t3", "Call grandma", "18:00", t + HOUR, t + 2 * HOUR)),
            "x" to data)
    }

    /**
     * A null snapshot stores null, which SharedPreferences treats as removing the key. commit
     * writes synchronously, so the next WidgetData.load sees the change.
     */
    fun save(snapshot: JSONObject?, key: String = "snapshot") {
        app.getSharedPreferences("seltalix_home_widgets", Context.MODE_PRIVATE).edit()
            .putString(key, snapshot?.toString()).commit()
    }

    /** Places a widget of [kind] at [w]×[h] dp and draws it through HomeWidgets.update; returns its id. */
    fun place(kind: WidgetKind, w: Int = kind.defaultW, h: Int = kind.defaultH): Int {
        // Taken before binding, so the id returned is the one just bound.
        val id = nextId++
        shadowOf(manager).addBoundWidget(id, AppWidgetProviderInfo().apply { provider = ComponentName(app, kind.provider) })
        // Only the minimum width and the maximum height are set, both in dp; the other two size
        // options stay unset.
        manager.updateAppWidgetOptions(id, Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, w)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, h)
        })
        // Draws once, immediately, from whatever snapshot is saved at this moment.
        HomeWidgets.update(app, manager, id, kind, WidgetData.load(app))
        return id
    }

    /** The widget's view, laid out at [w]×[h] dp so that its list shows its rows. */
    fun view(id: Int, w: Int = 320, h: Int = 250): View = shadowOf(manager).getViewFor(id).apply {
        // Converts dp to pixels; for example 320 dp at density 1.5 gives 480 px.
        val d = app.resources.displayMetrics.density
        // EXACTLY specs force the size, so list views lay out their rows instead of measuring to
        // nothing.
        measure(View.MeasureSpec.makeMeasureSpec((w * d).toInt(), View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec((h * d).toInt(), View.MeasureSpec.EXACTLY))
        // Lays the view out at the origin with its measured size, so its children get real bounds.
        layout(0, 0, measuredWidth, measuredHeight)
    }

    /** Every text the widget shows, in view order. */
    fun texts(id: Int): List<String> = texts(view(id))

    /**
     * Walks depth-first and skips any subtree that is invisible or gone. Blank texts are dropped,
     * so an empty label never appears in the list.
     */
    fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** The first view showing [text]. */
    fun find(v: View, text: String): View? = when {
        // Only a whole-text match counts. Unlike texts, this walk does not check visibility, so it
        // can return a hidden view.
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).asSequence().mapNotNull { find(v.getChildAt(it), text) }.firstOrNull()
        else -> null
    }
}
