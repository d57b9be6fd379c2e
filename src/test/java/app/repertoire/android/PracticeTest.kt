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
import androidx.lifecycle.ViewModelProvider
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

@RunWith(RobolectricTestRunner::class)
class PracticeTest : AppTest() {
    private val model get() = ViewModelProvider(compose.activity)[RepertoireModel::class.java]

    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    private fun icon(description: String) = compose.onNodeWithContentDescription(description).performClick()
    private fun inDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()
    private fun waitForIcon(description: String) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().isNotEmpty() }
    private fun gone(text: String) = compose.waitUntil(15_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty() }

    /** Signs in and starts the Prelude, which has a catalogue score, from the practice page. */
    private fun startPrelude() {
        signInDemo()
        icon("Start practice")
        waitFor("Prelude in C")
        click("Prelude in C major (WTC I)")
        waitForIcon("Pause practice")
    }

    /** A session left running keeps the app polling after the activity closes, which stalls the next test. */
    @After
    fun endSession() {
        if (model.practice == null) return
        compose.runOnUiThread { model.discardPractice {} }
        compose.waitUntil(15_000) { model.practice == null }
    }

    @Test
    fun severalInstrumentsAskWhichOne() {
        signInDemo()
        val saved = model.saved
        compose.runOnUiThread { model.saved = emptyList() }
        icon("Start practice")
        waitFor("Add a piece to your repertoire first.")
        compose.runOnUiThread { model.saved = saved }
        val prelude = saved.first { it.title.startsWith("Prelude in C") }
        compose.runOnUiThread { model.savePracticeInstruments(prelude.id, listOf("Piano", "Harpsichord")) }
        waitFor("Prelude in C")
        click("Prelude in C major (WTC I)")
        waitFor("Choose your instrument")
        click("Harpsichord")
        waitForIcon("Pause practice")
        assertEquals("Harpsichord", model.practice!!.instrument)
    }

    @Test
    fun anInvitationWaitsUntilPractisingSolo() {
        signInDemo()
        val partner = runBlocking { model.api.list("users/${model.user!!.id}/following", convert = { it.getLong("id") }) }.first()
        val prelude = model.saved.first { it.title.startsWith("Prelude in C") }
        compose.runOnUiThread { model.startPractice(prelude, partnerId = partner) }
        icon("Start practice")
        waitFor("Waiting for your practice partner")
        assertNull(model.practice!!.started)
        click("Practice solo")
        waitForIcon("Pause practice")
        assertNull(model.practice!!.partnerId)
        gone("Waiting for your practice partner")
    }

    @Test
    fun pausesAndResumes() {
        startPrelude()
        icon("Pause practice")
        waitForIcon("Resume practice")
        val paused = model.practice!!
        assertNull(paused.started)
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2))
        assertEquals(paused.accumulated, model.practice!!.elapsed())
        icon("Resume practice")
        waitForIcon("Pause practice")
        ShadowSystemClock.advanceBy(Duration.ofSeconds(75))
        assertEquals(paused.accumulated + 75, model.practice!!.elapsed())
    }

    @Test
    fun discardingAsksFirst() {
        startPrelude()
        icon("Practice options")
        click("Discard session")
        waitFor("Discard this practice session?")
        click("Keep session")
        gone("Discard this practice session?")
        assertNotNull(model.practice)
        icon("Practice options")
        click("Discard session")
        click("Discard")
        waitFor("My Repertoire")
        assertNull(model.practice)
    }

    @Test
    fun aFailedSaveKeepsTheSessionAndRetriesTheSameId() {
        startPrelude()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(65))
        click("Finish")
        waitFor("Finish practice")
        val id = model.practice!!.id
        val reachable = model.server
        compose.runOnUiThread { model.server = "https://localhost:1" }
        inDialog("Finish")
        waitFor("Couldn\u2019t connect to the server")
        click("OK")
        assertEquals(id, model.practice!!.id)
        assertTrue(model.practice!!.saving)
        compose.runOnUiThread { model.server = reachable }
        // The dialog stays open and sends the stored session again.
        inDialog("Finish")
        waitFor("+11 XP")
        assertNull(model.practice)
    }

    private fun find(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
}
