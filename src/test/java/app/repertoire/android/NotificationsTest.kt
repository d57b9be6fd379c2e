/*
 * Drives the notification list and the practice-together invitations on the demo account through
 * the UI, while other accounts act over the API through session(...). NotificationsTestBase gives
 * the tests the demo's user id, a tap on clickable text and a wait on the bell's unread count.
 * Each subclass signs in, waits on labels and checks the result on screen and, where needed, on
 * the server. Waits are capped at 15 seconds.
 */
package app.repertoire.android

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Notifications from the bell and invitations to practice together, as the demo receives them. */
/** Each test runs in a class, and so a JVM, of its own (see pom.xml). */
abstract class NotificationsTestBase : AppTest() {
    /**
     * Read once, on first use, from the demo's me object; tests send it as the target user when
     * other accounts act on the demo.
     */
    protected val demoId by lazy { runBlocking { session("demo").obj("me") }.getLong("id") }
    /**
     * Matching hasClickAction as well as the text picks the clickable node, so a plain label with
     * the same words does not give onNode a second match.
     */
    protected fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()
    /**
     * Polls until a node described as Notifications also carries the given count as text, e.g. "2"
     * for two unread.
     */
    protected fun waitForBell(count: String) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Notifications") and hasText(count)).fetchSemanticsNodes().isNotEmpty() }
}

@RunWith(RobolectricTestRunner::class)
class NotificationsAreListedAndMarkedReadTest : NotificationsTestBase() {
    @Test
    fun notificationsAreListedAndMarkedRead() {
        signInDemo()
        waitForBell("2")
        compose.onNodeWithContentDescription("Notifications").performClick()
        waitFor("Clara Novak commented on your practice.")
        compose.onNodeWithText("Clara Novak started following you.").assertExists()
        // A tap marks that one read and opens the actor's profile.
        click("Clara Novak commented on your practice.")
        // Opening the profile leaves the list, so its other entry is no longer shown, and the bell
        // then drops from 2 to 1.
        gone("Clara Novak started following you.")
        waitForBell("1")
        compose.onNodeWithContentDescription("Back").performClick()
        waitFor("Mark all read")
        click("Mark all read")
        gone("Mark all read")
        // After Mark all read, no bell node still shows the count 1.
        compose.onAllNodes(hasContentDescription("Notifications") and hasText("1")).assertCountEquals(0)
    }
}

@RunWith(RobolectricTestRunner::class)
class MarkAllReadStopsAtTheNewestLoadedTest : NotificationsTestBase() {
    @Test
    fun markAllReadStopsAtTheNewestLoaded() {
        signInDemo()
        compose.onNodeWithContentDescription("Notifications").performClick()
        waitFor("Mark all read")
        // Jonas likes the demo's practice after the list was loaded.
        val jonas = session("jonas")
        // Takes the first feed item by the demo whose seconds is set, and Jonas likes it after the
        // demo's list has loaded.
        val post = runBlocking { jonas.list("feed", convert = ::Post) }.first { it.user.id == demoId && it.seconds != null }
        runBlocking { jonas.obj("activities/${post.id}/like", "PUT", json()) }
        // The like is newer than the loaded list, so marking all read leaves it unread: the list
        // shows it, the button stays, and both the bell and the server count one.
        click("Mark all read")
        waitFor("Jonas Meyer liked your practice.")
        compose.onNodeWithText("Mark all read").assertExists()
        waitForBell("1")
        assertEquals(1, runBlocking { session("demo").obj("notifications") }.getInt("unread_count"))
    }
}

@RunWith(RobolectricTestRunner::class)
class LoadMoreAppendsTheNextPageTest : NotificationsTestBase() {
    @Test
    fun loadMoreAppendsTheNextPage() {
        val clara = session("clara")
        // Twenty encouragements, Note 1 to Note 20, are sent before sign-in, so the follow
        // notification only appears after Load more.
        repeat(20) { runBlocking { clara.obj("practice/encourage", "POST", json("user_id" to demoId, "text" to "Note ${it + 1}")) } }
        signInDemo()
        compose.onNodeWithContentDescription("Notifications").performClick()
        waitFor("Note 20")
        val list = compose.onNode(hasScrollAction())
        list.performScrollToNode(hasText("Load more"))
        click("Load more")
        list.performScrollToNode(hasText("Clara Novak started following you."))
        gone("Load more")
        // Note 20 is still reachable after the next page is appended.
        list.performScrollToNode(hasText("Note 20", substring = true))
    }
}

@RunWith(RobolectricTestRunner::class)
class InvitationsToPracticeTogetherAreAcceptedOrDeclinedTest : NotificationsTestBase() {
    @Test
    fun invitationsToPracticeTogetherAreAcceptedOrDeclined() {
        val clara = session("clara")
        val jonas = session("jonas")
        // Reads the status of the first invitation that the given account has sent, as the server
        // reports it.
        fun answer(api: RepertoireApi) = runBlocking { api.obj("practice/together") }.getJSONArray("sent_invitations").getJSONObject(0).getString("status")
        runBlocking { clara.obj("practice/together", "POST", json("user_id" to demoId, "session_id" to "clara-1")) }
        signInDemo()
        waitFor("Clara Novak invited you to practice together.")
        click("Accept")
        // Waits on the server rather than the screen, so the accept is known to have reached
        // Clara's invitation before the card's removal is checked.
        compose.waitUntil(15_000) { answer(clara) == "accepted" }
        gone("Clara Novak invited you to practice together.")
        runBlocking { jonas.obj("practice/together", "POST", json("user_id" to demoId, "session_id" to "jonas-1")) }
        waitFor("Jonas Meyer invited you to practice together.")
        click("Decline")
        compose.waitUntil(15_000) { answer(jonas) == "declined" }
        // After the decline, no practice-together prompt is left on screen.
        gone("Practice together?")
    }
}

