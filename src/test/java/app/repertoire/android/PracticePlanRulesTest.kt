/*
 * Checks the plain functions behind the plan screens without building any UI: weekQuery's week
 * bounds, submitSmartGoal's request body, targetFor's bar for today and the alarm days set by
 * PracticeReminders. Small helpers build plans as JSON: a plan holds generated_at and parts, each
 * part is an instrument with dated sessions, and approved_generation sits beside the plan.
 * Reminders are read back through Robolectric's shadow AlarmManager.
 */
package app.repertoire.android

import android.app.AlarmManager
import android.content.Context
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules the plan jobs rest on: the week asked for, the smart goal request, targets and reminder days. */
@RunWith(RobolectricTestRunner::class)
class PracticePlanRulesTest {
    /**
     * Taken once per test instance; the date-based cases count their days from it.
     */
    private val today = LocalDate.now()
    private fun session(date: LocalDate, end: Int) = json("date" to date.toString(), "end_bar" to end)
    /**
     * Passing null for approved builds a plan that was never approved; the cases below set
     * generated and approved equal or apart.
     */
    private fun plan(generated: Double, approved: Double?, vararg parts: JSONObject) =
        json("plan" to json("generated_at" to generated, "parts" to JSONArray(parts.toList())), "approved_generation" to approved)
    private fun part(name: String, vararg sessions: JSONObject) = json("instrument" to name, "sessions" to JSONArray(sessions.toList()))

    @Test
    fun weekQueryCoversTheLocalesWeekAroundToday() {
        val default = Locale.getDefault()
        try {
            // In java.time numbering, US weeks start on Sunday (value 7) and German weeks start on
            // Monday (value 1).
            for ((locale, first) in listOf(Locale.US to 7, Locale.GERMANY to 1)) {
                Locale.setDefault(locale)
                val week = weekQuery()
                val start = week.getValue("week_start").toLong()
                val end = week.getValue("week_end").toLong()
                val startDay = java.time.Instant.ofEpochSecond(start).atZone(ZoneId.systemDefault())
                assertEquals(LocalTime.MIDNIGHT, startDay.toLocalTime())
                assertEquals(first, startDay.dayOfWeek.value)
                // The week spans exactly seven days from a local midnight, and today's midnight
                // lies in the half-open range [start, end).
                assertEquals(startDay.plusDays(7).toEpochSecond(), end)
                assertTrue(today.atStartOfDay(ZoneId.systemDefault()).toEpochSecond() in start until end)
            }
        } finally { Locale.setDefault(default) }
    }

    @Test
    fun smartGoalRequestSplitsStartBarsAndSheetMusicByInstrument() {
        // A FocusManager that does nothing, since submitSmartGoal takes one but these checks need
        // no focus change.
        val focus = object : FocusManager {
            override fun clearFocus(force: Boolean) {}
            override fun moveFocus(focusDirection: FocusDirection) = false
        }
        // A thousand bars of three notes in each of two parts give far more text than the limit,
        // so the sheet lengths below show the cap.
        val bars = (1..1000).map { ScoreBar("$it", listOf("C4:quarter", "E4:quarter", "G4:quarter")) }
        val document = ScoreDocument(ByteArray(0), listOf(ScorePart("P1", "Violin"), ScorePart("P2", "Piano")), mapOf("P1" to bars, "P2" to bars))
        fun request(instruments: List<String>, starts: Map<String, String>): JSONObject {
            var sent: JSONObject? = null
            val step = mutableIntStateOf(0)
            // Every call shares one step state, so repeated calls advance it; the deadline is four
            // weeks out, the days are 6 and 2, and each session lasts 25 minutes.
            val submit = { submitSmartGoal(focus, today, 120, instruments, document, mutableStateMapOf<String, String>().apply { putAll(starts) }, { sent = it },
                step, mutableStateOf(today.plusWeeks(4).toString()), mutableStateOf(arrayListOf(6, 2)), mutableStateOf("25")) }
            // The first two steps only move on.
            submit(); submit()
            assertNull(sent)
            submit()
            return sent!!
        }
        val both = request(listOf("Violin", "Piano"), mapOf("Violin" to "9", "Piano" to "1"))
        // Days given as 6 then 2 come back sorted, and days_per_week is 2.
        assertEquals("[2,6]", both.getJSONArray("practice_days").toString())
        assertEquals(2, both.getInt("days_per_week"))
        assertEquals(25, both.getInt("minutes_per_session"))
        assertEquals(9, both.getJSONArray("instruments").getJSONObject(0).getInt("start_bar"))
        // With instruments chosen, each instrument carries its own start_bar, and no top-level
        // start_bar is sent.
        assertFalse(both.has("start_bar"))
        val sheets = both.getJSONObject("sheet_music")
        // Each instrument gets its own part within an even share of the 60 000 characters.
        assertTrue(sheets.getString("Violin").startsWith("Violin\nBar 1:") && sheets.getString("Violin").length == 30_000)
        assertTrue(sheets.getString("Piano").startsWith("Piano\n") && sheets.getString("Piano").length == 30_000)
        // With no instruments, the request holds one top-level start_bar (5 here) and no
        // instruments array.
        val one = request(emptyList(), mapOf("" to "5"))
        assertEquals(5, one.getInt("start_bar"))
        assertFalse(one.has("instruments"))
        // One sheet of up to 60 000 characters, holding every part when none is chosen.
        assertTrue(one.getString("sheet_music").length == 60_000 && "\nPiano\n" in one.getString("sheet_music"))
    }

    @Test
    fun targetIsTheFurthestBarPlannedUpToTodayOfAnApprovedPlan() {
        // Violin plans bar 8 two days ago, 16 today and 24 tomorrow; the furthest bar not after
        // today is 16, so tomorrow's 24 is ignored.
        val violin = part("Violin", session(today.minusDays(2), 8), session(today, 16), session(today.plusDays(1), 24))
        val piano = part("Piano", session(today, 4))
        assertEquals(16, targetFor(plan(7.0, 7.0, violin, piano), "Violin"))
        assertEquals(4, targetFor(plan(7.0, 7.0, violin, piano), "Piano"))
        // An unknown instrument falls back to the first part.
        assertEquals(16, targetFor(plan(7.0, 7.0, violin, piano), "Cello"))
        // Not approved, or approved in an earlier generation: no target.
        assertNull(targetFor(plan(7.0, null, violin), "Violin"))
        // A plan generated at 8 but approved at 7 is newer than its approval, so it gives no
        // target.
        assertNull(targetFor(plan(8.0, 7.0, violin), "Violin"))
        // With only a future session, nothing is planned up to today, so the result is null.
        assertNull(targetFor(plan(7.0, 7.0, part("Violin", session(today.plusDays(1), 24))), "Violin"))
    }

    @Test
    fun remindersFallOnPlannedDaysOnlyAndClear() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val alarms = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val reminders = PracticeReminders(context)
        // Sets the reminder for account a to 23:59, written as 1439 minutes after midnight.
        reminders.setTime("a", 23 * 60 + 59)
        // Collects the local dates of every scheduled alarm and ignores the time of day.
        fun days() = alarms.scheduledAlarms.map { java.time.Instant.ofEpochMilli(it.triggerAtMs).atZone(ZoneId.systemDefault()).toLocalDate() }.toSet()
        // Only the approved plan's session days count.
        val approved = plan(3.0, 3.0, part("Piano", session(today.plusDays(2), 8), session(today.plusDays(3), 12)))
        val draft = plan(5.0, 3.0, part("Piano", session(today.plusDays(4), 8)))
        // The expected set holds only the approved plan's days, so the draft's day four days out
        // gets no alarm.
        reminders.synchronize("a", emptyList(), listOf(approved, draft))
        assertEquals(setOf(today.plusDays(2), today.plusDays(3)), days())
        // A weekly plan naming no days reminds on each of the coming seven.
        reminders.synchronize("a", listOf(WeeklyPlan(1, 3, 0, emptySet())), emptyList())
        assertEquals(7, days().size)
        // Clearing account a removes every alarm that was scheduled.
        reminders.clear("a")
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }
}
