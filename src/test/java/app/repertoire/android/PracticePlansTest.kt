/*
 * Drives the practice plan page for the demo account: weekly and smart goals, approving and
 * removing plans, reminders, and the smart goal form's checks. PracticePlansTestBase signs in,
 * waits until the model holds weekly plans and a catalogue, then sets PlanPage as the activity's
 * content and waits for the overview or the timeline. smartPlan posts a plan straight to the
 * server so a test can start from one, and state reads the server's copy back through model.api.
 * Dialog buttons are tapped only inside dialogs, because the page and its dialogs share labels
 * such as Remove plan.
 */
package app.repertoire.android

import android.Manifest
import android.app.AlarmManager
import android.app.DatePickerDialog
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The practice plan page's jobs, on the demo account against the replacement server. */
/** Each test runs in a class, and so a JVM, of its own (see pom.xml). */
abstract class PracticePlansTestBase : AppTest() {
    protected val today = LocalDate.now()
    /**
     * dayOfWeek.value runs from 1 for Monday to 7 for Sunday, so % 7 sends Sunday to index 0; e.g.
     * Wednesday, value 3, gives Wed.
     */
    protected fun day(date: LocalDate) = listOf("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat")[date.dayOfWeek.value % 7]
    /**
     * Only nodes under a dialog match, so a dialog's button is told apart from a button on the
     * page with the same label.
     */
    protected fun tapInDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()
    /** Taps a button below the timeline's sessions, which the list composes only once scrolled to. */
    protected fun tapBelowTimeline(text: String) =
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)).let { compose.onNodeWithText(text).performClick() }
    /** The Prelude's score has four bars, read once the score has loaded. */
    protected fun waitForBars() = compose.waitUntil(15_000) { compose.onAllNodes(hasText("4")).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Reads the piece's smart plan state from the server, not from the model's copy.
     */
    protected fun state(piece: Piece) = runBlocking { model.api.obj(assistantPath(piece.id)) }

    /** Signs in and, once the weekly plans have loaded, shows the piece's plan page as Details opens it. */
    protected fun openPlan(title: String, showTimeline: Boolean = false, before: (Piece) -> Unit = {}): Piece {
        signInDemo()
        compose.waitUntil(15_000) { model.weeklyPlans.isNotEmpty() && model.catalogue.isNotEmpty() }
        // A saved piece takes precedence over the catalogue, and the title is matched as a
        // substring, so "Nocturne" finds the full title.
        val piece = model.saved.firstOrNull { title in it.title } ?: model.catalogue.first { title in it.title }
        // before runs after the piece is found and before the page is composed, so a plan posted
        // there is what the page loads.
        before(piece)
        // Both of PlanPage's callbacks do nothing here.
        compose.runOnUiThread { compose.activity.setContent { MaterialTheme { PlanPage(model, piece, showTimeline, {}, {}) } } }
        // The timeline is recognised by its Learn bars 1– heading, and the overview by its Set
        // goal button.
        waitFor(if (showTimeline) "Learn bars 1–" else "Set goal")
        // Set goal waits for the smart plan's state, as do the cards.
        if (!showTimeline) compose.waitUntil(15_000) { runCatching { compose.onNodeWithText("Set goal").assertIsEnabled() }.isSuccess }
        return piece
    }

    /** A smart plan made straight on the server: every day from today, bars 1–8, over eight days. */
    protected fun smartPlan(piece: Piece) = runBlocking {
        // Every weekday (1 to 7) from today to eight days out, 20 minutes a session, bars 1 to 8;
        // the reply is returned so tests can read the plan that was made.
        model.api.obj(assistantPath(piece.id), "POST", json("start_date" to today.toString(), "deadline" to today.plusDays(8).toString(),
            "practice_days" to org.json.JSONArray((1..7).toList()), "minutes_per_session" to 20, "total_bars" to 8, "start_bar" to 1))
    }
}

@RunWith(RobolectricTestRunner::class)
class OverviewShowsThePlansAndTheInstrumentsToPractiseTest : PracticePlansTestBase() {
    @Test
    fun overviewShowsThePlansAndTheInstrumentsToPractise() {
        openPlan("Prelude in C")
        // The demo's weekly plan for this piece counts three practice days.
        waitFor("of 3 practice days this week")
        compose.onNodeWithText("Set a smart goal").assertExists()
        compose.onNodeWithText("Get a timeline for your deadline and score.").assertExists()
        // With a weekly plan in place, Set goal offers the choices instead.
        tap("Set goal")
        waitFor("Set a weekly goal")
        compose.onNodeWithText("I\u2019ll practice at my own pace").assertExists()
        tapInDialog("Back")
        // Switches to a Spring piece, whose page asks for instruments first; tapping Violin stores
        // it for that piece in the model.
        compose.runOnUiThread { compose.activity.setContent { MaterialTheme { PlanPage(model, model.catalogue.first { "Spring" in it.title }, false, {}, {}) } } }
        waitFor("Which instruments are you practising?")
        tap("Violin")
        compose.waitUntil { model.practiceInstruments(model.catalogue.first { "Spring" in it.title }.id) == listOf("Violin") }
    }
}

@RunWith(RobolectricTestRunner::class)
class WeeklyGoalIsSavedTest : PracticePlansTestBase() {
    @Test
    fun weeklyGoalIsSaved() {
        val piece = openPlan("Nocturne")
        compose.onNodeWithText("Choose how many days you want to practise.").assertExists()
        tap("Weekly Practice")
        waitFor("Choose your practice days (optional)")
        // One tap on + brings the count to four days.
        compose.onNodeWithText("+").performClick()
        compose.onNodeWithText("4 days per week").assertExists()
        tap("Tue")
        tap("Save weekly rhythm")
        waitFor("of 4 practice days this week")
        // The saved plan holds only the one tapped day, stored as 3.
        assertEquals(setOf(3), model.weeklyPlans.first { it.pieceId == piece.id }.days)
    }
}

@RunWith(RobolectricTestRunner::class)
class WeeklyGoalReplacesASmartGoalOnlyAfterConfirmingTest : PracticePlansTestBase() {
    @Test
    fun weeklyGoalReplacesASmartGoalOnlyAfterConfirming() {
        // The smart plan is posted before the page is composed, so the page opens with it in
        // place.
        val piece = openPlan("Nocturne") { smartPlan(it) }
        waitFor("View smart practice plan")
        tap("Weekly Practice")
        tap("Save weekly rhythm")
        waitFor("Replace your smart goal?")
        compose.onNodeWithText("Your weekly goal will take the place of the smart timeline.").assertExists()
        tapInDialog("Replace")
        waitFor("of 3 practice days this week")
        waitFor("Set a smart goal")
        // Replacing drops the smart plan on the server, whose status then reads none.
        assertEquals("none", state(piece).getString("status"))
    }
}

@RunWith(RobolectricTestRunner::class)
class SmartGoalGeneratesATimelineTest : PracticePlansTestBase() {
    @Test
    fun smartGoalGeneratesATimeline() {
        val piece = openPlan("Prelude in C")
        tap("Set a smart goal")
        waitFor("What are you working towards?")
        // The total comes from the piece's score.
        waitFor("Continue")
        // Continue is tapped only after the score's bar count has appeared.
        waitForBars()
        tap("Continue")
        waitFor("Make time to practice")
        // Today is added to the chosen days when it is missing, so the plan can start today, as
        // the date check at the end expects.
        if (today.dayOfWeek.value !in setOf(1, 3, 5)) tap(day(today)) // Mon, Wed and Fri are chosen at first.
        tap("Continue")
        waitFor("Review your goal")
        // The Prelude's four bars appear as the total in the review.
        compose.onNodeWithText("4 bars").assertExists()
        tap("Generate practice plan")
        waitFor("Learn bars 1–")
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Approve practice plan"))
        // The first generated session falls on today.
        assertEquals(today.toString(), state(piece).getJSONObject("plan").getJSONArray("sessions").getJSONObject(0).getString("date"))
    }
}

@RunWith(RobolectricTestRunner::class)
class ApprovedPlanGivesTodaysTargetTest : PracticePlansTestBase() {
    @Test
    fun approvedPlanGivesTodaysTarget() {
        lateinit var made: JSONObject
        val piece = openPlan("Nocturne", showTimeline = true) { made = smartPlan(it) }
        // Before approval, targetFor gives no bar.
        assertNull(targetFor(state(piece), null))
        tapBelowTimeline("Approve practice plan")
        // Scrolls back to the top, where the Approved state is shown.
        compose.onNode(hasScrollToNodeAction()).performScrollToIndex(0)
        waitFor("Approved")
        val todays = made.getJSONObject("plan").getJSONArray("sessions").getJSONObject(0)
        // The plan starts today, so today's target is the first session's end bar.
        assertEquals(todays.getInt("end_bar"), targetFor(state(piece), null))
    }
}

@RunWith(RobolectricTestRunner::class)
class RemovePlanDropsTheSmartAndWeeklyGoalsTest : PracticePlansTestBase() {
    @Test
    fun removePlanDropsTheSmartAndWeeklyGoals() {
        val piece = openPlan("Prelude in C", showTimeline = true) { smartPlan(it) }
        tapBelowTimeline("Remove plan")
        waitFor("Remove your practice plan?")
        tapInDialog("Remove plan")
        waitFor("Choose how many days you want to practise.")
        waitFor("Set a smart goal")
        assertEquals("none", state(piece).getString("status"))
        // Both goals are gone: the server's status reads none, and the model holds no weekly plan
        // for the piece.
        assertTrue(model.weeklyPlans.none { it.pieceId == piece.id })
    }
}

@RunWith(RobolectricTestRunner::class)
class RemindersFollowThePlannedDaysAtTheChosenTimeUntilSignOutTest : PracticePlansTestBase() {
    @Test
    fun remindersFollowThePlannedDaysAtTheChosenTimeUntilSignOut() {
        val app = compose.activity.application
        // Granting POST_NOTIFICATIONS lets the fired reminder post a notification later in the
        // test.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        signInDemo()
        // Sign-in alone schedules three alarms, one for each day of the demo's weekly plan.
        compose.waitUntil(15_000) { alarms.scheduledAlarms.size == 3 }
        compose.onNodeWithContentDescription("Settings").performClick()
        tap("Weekly practice reminder", substring = true)
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(7, 30); onClick(this, DialogInterface.BUTTON_POSITIVE) }
        // The demo's weekly plan names Monday, Wednesday and Friday.
        val now = ZonedDateTime.now()
        val expected = listOf(1, 3, 5).map { weekday ->
            var date = today.plusDays(((weekday - today.dayOfWeek.value + 7) % 7).toLong())
            // A 7:30 today that is not after now moves on a week, so every expected alarm lies in
            // the future.
            if (!date.atTime(LocalTime.of(7, 30)).atZone(ZoneId.systemDefault()).isAfter(now)) date = date.plusDays(7)
            date.atTime(LocalTime.of(7, 30)).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        }.toSet()
        compose.waitUntil { alarms.scheduledAlarms.map { it.triggerAtMs }.toSet() == expected }
        // The manifest's receiver posts the reminder on its channel.
        alarms.fireAlarm(alarms.scheduledAlarms.first())
        // Idling the main looper lets the alarm's broadcast reach the receiver before the
        // notifications are read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals("practice", posted.single().channelId)
        tap("Sign out")
        tapInDialog("Sign out")
        waitFor("Try the demo")
        // Signing out cancels every reminder alarm.
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }
}

@RunWith(RobolectricTestRunner::class)
class SmartGoalFormChecksEachStepTest : PracticePlansTestBase() {
    @Test
    fun smartGoalFormChecksEachStep() {
        openPlan("Prelude in C")
        tap("Set a smart goal")
        waitForBars()
        val next = compose.onNodeWithText("Continue")
        // A start bar of 5 is past the score's four bars and disables Continue; a start bar of 4
        // enables it again.
        compose.onNodeWithText("Start bar").performTextReplacement("5")
        next.assertIsNotEnabled()
        compose.onNodeWithText("Start bar").performTextReplacement("4")
        next.assertIsEnabled()
        // A total of 3000 disables Continue, while an empty total enables it.
        compose.onNodeWithText("Total bars").performTextReplacement("3000")
        next.assertIsNotEnabled()
        compose.onNodeWithText("Total bars").performTextReplacement("")
        next.assertIsEnabled()
        // A deadline of tomorrow leaves today as the only day to practise on.
        tap("Deadline", substring = true)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            val tomorrow = today.plusDays(1)
            // DatePickerDialog counts months from 0, hence monthValue - 1.
            updateDate(tomorrow.year, tomorrow.monthValue - 1, tomorrow.dayOfMonth)
            onClick(this, DialogInterface.BUTTON_POSITIVE)
        }
        next.performClick()
        waitFor("Make time to practice")
        // Untapping the preselected Mon, Wed and Fri leaves no day chosen, so Continue is
        // disabled.
        listOf("Mon", "Wed", "Fri").forEach(::tap)
        next.assertIsNotEnabled()
        // Two days out falls after tomorrow's deadline, so the warning shows and Continue stays
        // disabled.
        tap(day(today.plusDays(2)))
        compose.onNodeWithText("Choose a practice day before your deadline.").assertExists()
        next.assertIsNotEnabled()
        // Today lies before the deadline, which makes the choice valid.
        tap(day(today))
        next.assertIsEnabled()
        // Continue is disabled again for a session of only three minutes.
        compose.onNodeWithText("Minutes per session").performTextReplacement("3")
        next.assertIsNotEnabled()
    }
}

