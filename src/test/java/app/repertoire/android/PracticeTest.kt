/*
 * Robolectric tests that drive the practice page through the Compose test rule and the app's
 * model. Each test class extends PracticePageTest, which supplies click helpers, startPrelude to
 * reach a running session, and an @After step that discards any session still open. Tests mix UI
 * actions with direct model changes made on the UI thread. They use ShadowSystemClock to move time
 * forward, so elapsed time, rewards and tap tempo can be checked without real waiting.
 */
package app.repertoire.android

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.util.DataSource

/** The practice page against the replacement server; each class runs in a JVM of its own. */
abstract class PracticePageTest : AppTest() {

    /**
     * onNodeWithText matches the whole text by default and fails the click unless exactly one node
     * has that text.
     */
    protected fun click(text: String) = compose.onNodeWithText(text).performClick()
    protected fun icon(description: String) = compose.onNodeWithContentDescription(description).performClick()
    /**
     * Limits the match to nodes inside a dialog, so a dialog button can be told apart from a page
     * button with the same label, such as "Finish".
     */
    protected fun inDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()
    /**
     * Waits up to 15 seconds for a node with this description. Unlike the single-node lookups
     * above, it does not fail when several nodes match; it returns once the list is non-empty.
     */
    protected fun waitForIcon(description: String) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().isNotEmpty() }

    /** Signs in and starts the Prelude, which has a catalogue score, from the practice page. */
    protected fun startPrelude() {
        // The order matters: sign in, open the piece list, wait for the Prelude row, pick it, then
        // wait for the Pause icon, which shows only once the session is running.
        signInDemo()
        icon("Start practice")
        waitFor("Prelude in C")
        click("Prelude in C major (WTC I)")
        waitForIcon("Pause practice")
    }

    /** A session left running keeps the app polling after the activity closes, which stalls the next test. */
    @After
    fun endSession() {
        // With no session open there is nothing to discard, so the wait below is skipped.
        if (model.practice == null) return
        // The discard runs on the UI thread because Compose reads the model state. The callback is
        // empty because the wait below checks the result instead.
        compose.runOnUiThread { model.discardPractice {} }
        // The test ends only after the model has cleared the session.
        compose.waitUntil(15_000) { model.practice == null }
    }












    /**
     * Depth-first search of the view tree. It returns the first WebView in child-index order, or
     * null when none is found. The WebView sits inside the Compose hierarchy, so the search starts
     * from whatever view it is given, here the window's decor view.
     */
    protected fun find(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
}

@RunWith(RobolectricTestRunner::class)
class PracticeTest : PracticePageTest() {
    @Test
    fun severalInstrumentsAskWhichOne() {
        signInDemo()
        val saved = model.saved
        // With the saved list emptied, Start practice shows the empty-repertoire message instead
        // of the piece list.
        compose.runOnUiThread { model.saved = emptyList() }
        icon("Start practice")
        waitFor("Add a piece to your repertoire first.")
        // The saved list is put back before a piece is picked, so the piece list appears again.
        compose.runOnUiThread { model.saved = saved }
        val prelude = saved.first { it.title.startsWith("Prelude in C") }
        // Storing two instruments for this piece makes picking it open an instrument choice
        // instead of starting straight away.
        compose.runOnUiThread { model.savePracticeInstruments(prelude.id, listOf("Piano", "Harpsichord")) }
        waitFor("Prelude in C")
        click("Prelude in C major (WTC I)")
        waitFor("Choose your instrument")
        click("Harpsichord")
        waitForIcon("Pause practice")
        // The instrument chosen in the prompt is recorded on the session.
        assertEquals("Harpsichord", model.practice!!.instrument)
    }
}

@RunWith(RobolectricTestRunner::class)
class PracticeTogetherTest : PracticePageTest() {
    @Test
    fun anInvitationWaitsUntilPractisingSolo() {
        signInDemo()
        // Takes the first musician the demo user follows, fetched straight from the API. first()
        // throws if the demo follows nobody.
        val partner = runBlocking { model.api.list("users/${model.user!!.id}/following", convert = { it.getLong("id") }) }.first()
        val prelude = model.saved.first { it.title.startsWith("Prelude in C") }
        // The session is started with a partner before the page opens, so the page opens in its
        // waiting state.
        compose.runOnUiThread { model.startPractice(prelude, partnerId = partner) }
        icon("Start practice")
        waitFor("Waiting for your practice partner")
        // started stays null while waiting, so no practice time accrues yet.
        assertNull(model.practice!!.started)
        click("Practice solo")
        waitForIcon("Pause practice")
        // Choosing to practise solo drops the partner from the session.
        assertNull(model.practice!!.partnerId)
        gone("Waiting for your practice partner")
    }
}

@RunWith(RobolectricTestRunner::class)
class PracticePauseTest : PracticePageTest() {
    @Test
    fun pausesAndResumes() {
        startPrelude()
        icon("Pause practice")
        waitForIcon("Resume practice")
        val paused = model.practice!!
        // A paused session has no start time, so its elapsed time is the accumulated total alone.
        assertNull(paused.started)
        // Two minutes pass while paused and must not change elapsed().
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2))
        assertEquals(paused.accumulated, model.practice!!.elapsed())
        icon("Resume practice")
        waitForIcon("Pause practice")
        ShadowSystemClock.advanceBy(Duration.ofSeconds(75))
        // Elapsed time is counted in seconds. Resuming adds the 75 seconds that follow to the
        // accumulated total; for example, 3 accumulated seconds become 78.
        assertEquals(paused.accumulated + 75, model.practice!!.elapsed())
    }
}

@RunWith(RobolectricTestRunner::class)
class PracticeDiscardTest : PracticePageTest() {
    @Test
    fun discardingAsksFirst() {
        startPrelude()
        icon("Practice options")
        click("Discard session")
        waitFor("Discard this practice session?")
        // Keeping the session closes the dialog and leaves the session in place.
        click("Keep session")
        gone("Discard this practice session?")
        assertNotNull(model.practice)
        icon("Practice options")
        click("Discard session")
        // The exact-text match picks the dialog's "Discard" button, not "Discard session" or the
        // dialog's title.
        click("Discard")
        // Discarding leaves the practice page and returns to the repertoire tab.
        waitFor("My Repertoire")
        assertNull(model.practice)
    }
}

@RunWith(RobolectricTestRunner::class)
class PracticeRetryTest : PracticePageTest() {
    @Test
    fun aFailedSaveKeepsTheSessionAndRetriesTheSameId() {
        startPrelude()
        // 65 seconds is just over one minute of practice.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(65))
        click("Finish")
        waitFor("Finish practice")
        // The session id is kept so the retry can be shown to reuse it.
        val id = model.practice!!.id
        val reachable = model.server
        // Nothing listens on port 1 of localhost, so the save fails to connect.
        compose.runOnUiThread { model.server = "https://localhost:1" }
        inDialog("Finish")
        waitFor("Couldn\u2019t connect to the server")
        click("OK")
        assertEquals(id, model.practice!!.id)
        // After the failure the session stays in its saving state under the same id, so the next
        // attempt resends that session.
        assertTrue(model.practice!!.saving)
        // The reachable server is restored before the dialog's Finish is pressed again.
        compose.runOnUiThread { model.server = reachable }
        // The dialog stays open and sends the stored session again.
        inDialog("Finish")
        waitFor("+11 XP")
        assertNull(model.practice)
    }
}

@RunWith(RobolectricTestRunner::class)
class PracticeStartTest : PracticePageTest() {
    @Test
    fun startsAtTheLastBarsTheServerKnows() {
        startPrelude()
        val practice = model.practice!!
        // The demo's last Prelude session ended at bar 18.
        assertEquals(18, practice.startBar)
        // The Prelude session starts with no instrument set.
        assertNull(practice.instrument)
        // No clock time has passed yet, so the timer shows 0:00.
        compose.onNodeWithText("0:00").assertExists()
        // Minimize leaves the session running behind the tabs.
        icon("Minimize")
        waitFor("My Repertoire")
        // Leaving through Minimize keeps the start time set, so the clock is still running.
        assertNotNull(model.practice?.started)
    }
}

@RunWith(RobolectricTestRunner::class)
class PracticeFinishTest : PracticePageTest() {
    @Test
    fun finishingEarnsTheReward() {
        startPrelude()
        // 65 seconds makes one full minute of practice.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(65))
        click("Finish")
        waitFor("Finish practice")
        // The note is typed into the field labelled Note before the session is finished.
        compose.onNodeWithText("Note").performTextInput("Steady at last.")
        inDialog("Finish")
        // A minute of practice plus the first session of the day on this piece.
        waitFor("+11 XP")
        click("OK")
        waitFor("My Repertoire")
        assertNull(model.practice)
    }
}

@RunWith(RobolectricTestRunner::class)
class MetronomeTest : PracticePageTest() {
    @Test
    fun metronomeChangesBeatsAndTapsTheTempo() {
        startPrelude()
        icon("Metronome")
        // The Prelude's metronome opens at 80 bpm with 4 beats.
        waitFor("80 bpm")
        compose.onNodeWithText("4 beats").assertExists()
        // One press of "More beats" gives 5, and two presses of "Fewer beats" then give 3.
        icon("More beats")
        waitFor("5 beats")
        icon("Fewer beats"); icon("Fewer beats")
        waitFor("3 beats")
        click("Tap tempo")
        // The shadow clock moves 500 ms between the two taps.
        ShadowSystemClock.advanceBy(Duration.ofMillis(500))
        click("Tap tempo")
        // Two taps half a second apart set about 120 bpm; the clicks themselves take a few frames.
        gone("80 bpm")
        click("Done")
        // Done closes the metronome, whose Tap tempo button then disappears.
        gone("Tap tempo")
    }
}

@RunWith(RobolectricTestRunner::class)
class TunerTest : PracticePageTest() {
    @Test
    fun tunerAsksForTheMicrophoneFirst() {
        startPrelude()
        icon("Tuner")
        // waitForIdle lets the permission request go out before it is read back.
        compose.waitForIdle()
        // Robolectric records the last permission request together with its request code.
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertTrue(Manifest.permission.RECORD_AUDIO in request.requestedPermissions)
        // Without the permission, the tuner's prompt to play a note is not shown.
        compose.onNodeWithText("Play a note").assertDoesNotExist()
        // The grant is recorded first so that a later permission check succeeds. The result
        // callback is then delivered by hand, with the request's own code.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        compose.runOnUiThread {
            // Activity.onRequestPermissionsResult is deprecated, but it is the callback the
            // request answers through.
            @Suppress("DEPRECATION")
            compose.activity.onRequestPermissionsResult(request.requestCode, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        waitFor("Tuner")
        click("Done")
        gone("Tuner")
    }
}

@RunWith(RobolectricTestRunner::class)
class PracticeAttemptsTest : PracticePageTest() {
    @Test
    fun recordsListsPlaysAttachesAndDeletesAttempts() {
        startPrelude()
        // The permission is granted up front, so recording starts without a prompt.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        icon("Practice attempts")
        waitFor("No attempts yet.")
        click("Record attempt")
        waitFor("Stop recording")
        // Robolectric's recorder writes nothing, so the recording it was given is filled in here.
        val file = model.attempts.create(model.accountKey, model.practice!!.pieceId).apply { writeBytes(ByteArray(64)) }
        click("Stop recording")
        waitFor("Attempt \u00b7")
        // Clicking the attempt row attaches it to the session, which the wait below checks by file
        // name.
        compose.onNode(hasText("Attempt \u00b7", substring = true)).performClick()
        compose.waitUntil(5_000) { model.practice?.attachment == file.name }
        // ShadowMediaPlayer can only prepare sources it has media info for. Here the file is
        // registered with a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.absolutePath), ShadowMediaPlayer.MediaInfo(1000, 0))
        icon("Play attempt")
        waitForIcon("Stop attempt")
        icon("Delete attempt")
        waitFor("Delete this attempt?")
        click("Delete")
        waitFor("No attempts yet.")
        // Deleting the attempt removes its file and clears the session's attachment.
        assertFalse(file.exists())
        assertNull(model.practice!!.attachment)
    }
}

@RunWith(RobolectricTestRunner::class)
class ScorePageTest : PracticePageTest() {
    @Test
    fun theScoreIsServedToThePageAndItsEventsAreHandled() {
        startPrelude()
        // This button shows once the score area is on screen.
        waitFor("Practice without sheet music")
        // The WebView is found on the UI thread, starting from the decor view. The !! fails the
        // test if there is none.
        val web = compose.runOnUiThread { find(compose.activity.window.decorView) }!!
        val shadow = shadowOf(web)
        // The page is loaded from the appassets.androidplatform.net host, which is the address
        // WebViewAssetLoader serves local files under.
        assertEquals("https://appassets.androidplatform.net/score/index.html", shadow.lastLoadedUrl)
        // Robolectric does not run page callbacks itself, so onPageFinished is called by hand.
        // That is the point at which the app passes the score to the page.
        compose.runOnUiThread { shadow.webViewClient.onPageFinished(web, shadow.lastLoadedUrl) }
        // The score is handed to the page's loadScore function as a MusicXML string.
        assertTrue(shadow.lastEvaluatedJavascript.startsWith("loadScore(\"<?xml"))
        val bridge = shadow.getJavascriptInterface("practiceScore")
        // The bridge's send method is called through reflection with the same JSON messages the
        // page would post.
        val send = bridge.javaClass.getMethod("send", String::class.java).apply { isAccessible = true }
        // The ready message's tempo of 66 and 3 beats become the metronome's settings, as checked
        // below.
        send.invoke(bridge, """{"type":"ready","tempo":66,"beats":3}""")
        waitForIcon("Play from selected bar") // the score's own controls show once the page is ready
        icon("Metronome")
        waitFor("66 bpm")
        compose.onNodeWithText("3 beats").assertExists()
        // A finish action at bar 3 sets the session's end bar.
        send.invoke(bridge, """{"type":"action","action":"finish","index":2,"bar":3}""")
        compose.waitUntil(5_000) { model.practice?.endBar == 3 }
        // A failed message shows the score error and the option to practise without sheet music.
        send.invoke(bridge, """{"type":"failed"}""")
        waitFor("Couldn\u2019t display this MusicXML score.")
        click("Practice without sheet music")
        waitFor("Show sheet music")
        // Practising without sheet music marks the session hidden and offers to show the score
        // again.
        assertTrue(model.practice!!.hidden)
    }
}
