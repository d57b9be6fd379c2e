/*
 * Tests the Discover tab through MainActivity: the feed, likes, comments and replies, sharing,
 * reporting, encouraging someone who is practising now, and the empty feed. Most classes sign in
 * as the demo, open the tab and act on posts by their content descriptions. They then check the
 * result through another musician's session, so the server's state is verified and not only the
 * screen. DiscoverTestBase holds the shared steps: feed reads posts over the API, click and
 * scrollTo reach controls, and waitForPosted tells a posted comment apart from text still in the
 * input.
 */
package app.repertoire.android

import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Discover tab, its post actions and the Comments page, driven through MainActivity against the replacement server. */
/** Each test runs in a class, and so a JVM, of its own (see pom.xml). */
abstract class DiscoverTestBase : AppTest() {
    /**
     * convert = ::Post builds a Post from each JSON item of the feed.
     */
    protected fun feed(api: RepertoireApi) = runBlocking { api.list("feed", convert = ::Post) }
    /**
     * Requiring a click action leaves out plain text nodes that share the label.
     */
    protected fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()
    protected fun openDiscover() {
        signInDemo()
        click("Discover")
        // Waiting for this note shows that the feed has loaded before a test acts on it.
        waitFor("Prelude at quarter = 60.")
    }
    /**
     * Expects a single scrollable node; onNode fails if there are several.
     */
    protected fun scrollTo(matcher: SemanticsMatcher) = compose.onNode(hasScrollAction()).performScrollToNode(matcher)
    /** Waits for a posted text in the list, not in the field it was typed into. */
    protected fun waitForPosted(text: String) {
        // First waits until no node is both the input (its "Add a comment" label) and the typed
        // text, which means the field was cleared after posting.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Add a comment") and hasText(text)).fetchSemanticsNodes().isEmpty() }
        // Then retries until the text can be scrolled to in a node that cannot be edited, that is,
        // in the list.
        compose.waitUntil(15_000) { runCatching { scrollTo(hasText(text) and !hasSetTextAction()) }.isSuccess }
    }
}

@RunWith(RobolectricTestRunner::class)
class FeedShowsOwnAndFollowedActivityTest : DiscoverTestBase() {
    @Test
    fun feedShowsOwnAndFollowedActivity() {
        openDiscover()
        // Each text may appear on several cards, so only the first match is checked.
        listOf("Even sixteenths at last.", "Jonas Meyer", "Practiced for 25 min", "Cello Suite No. 1 in G major").forEach {
            compose.onAllNodesWithText(it, substring = true).onFirst().assertExists()
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class LikeAndUnlikeChangeOnlyThatPostsCountTest : DiscoverTestBase() {
    @Test
    fun likeAndUnlikeChangeOnlyThatPostsCount() {
        openDiscover()
        // The first card is the demo's own (no Like); the first Like belongs to Jonas's practice.
        scrollTo(hasContentDescription("Like activity"))
        compose.onAllNodesWithContentDescription("Like activity").onFirst().performClick()
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription("Unlike activity").fetchSemanticsNodes().size == 1 }
        // The count sits beside the Unlike button, so this is the liked post's 1 and not some
        // other number on screen.
        compose.onNode(hasText("1") and hasAnySibling(hasContentDescription("Unlike activity"))).assertExists()
        val jonas = session("jonas")
        // Read through Jonas's own session, which shows that the server recorded the like on the
        // post with this note.
        assertEquals(1, feed(jonas).first { it.note == "Prelude at quarter = 60." }.likes)
        compose.onNodeWithContentDescription("Unlike activity").performClick()
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription("Unlike activity").fetchSemanticsNodes().isEmpty() }
        assertEquals(0, feed(jonas).first { it.note == "Prelude at quarter = 60." }.likes)
    }
}

@RunWith(RobolectricTestRunner::class)
class CommentsArePostedAndRepliedTest : DiscoverTestBase() {
    @Test
    fun commentsArePostedAndReplied() {
        openDiscover()
        // The first Comments button belongs to the post with "Even sixteenths at last.", whose
        // comments include "Lovely steady tempo!", as the checks below confirm.
        compose.onAllNodesWithContentDescription("Comments").onFirst().performClick()
        waitFor("Lovely steady tempo!")
        compose.onNodeWithText("Add a comment").performTextInput("Thank you!")
        compose.onNodeWithContentDescription("Post comment").performClick()
        waitForPosted("Thank you!")
        // The first Reply belongs to Clara's comment, as the "Replying to" prompt confirms.
        compose.onAllNodesWithText("Reply").onFirst().performClick()
        waitFor("Replying to Clara Novak")
        compose.onNodeWithText("Add a comment").performTextInput("See you at the lesson")
        compose.onNodeWithContentDescription("Post comment").performClick()
        waitForPosted("See you at the lesson")
        // Posting the reply removes the "Replying to" prompt.
        compose.onAllNodesWithText("Replying to", substring = true).assertCountEquals(0)
        val clara = session("clara")
        val post = feed(clara).first { it.note == "Even sixteenths at last." }
        // The identity convert keeps each comment as its raw JSONObject.
        val comments = runBlocking { clara.list("activities/${post.id}/comments") { it } }
        val tempo = comments.first { it.getString("body") == "Lovely steady tempo!" }.getLong("id")
        // The reply's reply_to_id names the comment it answered. opt gives null for a missing key,
        // so the plain comment must carry no reply_to_id.
        assertEquals(tempo, comments.first { it.getString("body") == "See you at the lesson" }.getLong("reply_to_id"))
        assertEquals(null, comments.first { it.getString("body") == "Thank you!" }.opt("reply_to_id"))
    }
}

@RunWith(RobolectricTestRunner::class)
class ShareOpensTheShareSheetAndRecordsTheShareTest : DiscoverTestBase() {
    @Test
    fun shareOpensTheShareSheetAndRecordsTheShare() {
        openDiscover()
        compose.onAllNodesWithContentDescription("Share activity").onFirst().performClick()
        // Robolectric records started activities instead of showing them; nextStartedActivity
        // takes the chooser that Share launched.
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val demo = session("demo")
        val id = runBlocking { demo.obj("me") }.getLong("id")
        assertEquals("Demo Musician · Prelude in C major (WTC I)\nrepertoire://profile/$id",
            chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)?.getStringExtra(Intent.EXTRA_TEXT))
        // Waits until the model has finished the share request, so the API count below already
        // includes it.
        compose.waitUntil(15_000) { !model.busy }
        // The app's share was counted, so this second one is the second.
        val post = feed(demo).first { it.note == "Even sixteenths at last." }
        assertEquals(2, runBlocking { demo.obj("activities/${post.id}/share", "POST", json()) }.getInt("share_count"))
    }
}

@RunWith(RobolectricTestRunner::class)
class ReportNeedsAReasonTest : DiscoverTestBase() {
    @Test
    fun reportNeedsAReason() {
        openDiscover()
        scrollTo(hasContentDescription("Report activity"))
        compose.onAllNodesWithContentDescription("Report activity").onFirst().performClick()
        waitFor("Report activity")
        // Report stays disabled until a reason is picked.
        compose.onNodeWithText("Report").assertIsNotEnabled()
        compose.onNodeWithText("Spam").performClick()
        compose.onNodeWithText("Report").assertIsEnabled().performClick()
        // The dialog closes only once the server took the report.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Report activity").fetchSemanticsNodes().isEmpty() }
    }
}

@RunWith(RobolectricTestRunner::class)
class FollowedMusiciansPracticingNowCanBeEncouragedTest : DiscoverTestBase() {
    @Test
    fun followedMusiciansPracticingNowCanBeEncouraged() {
        val clara = session("clara")
        val ballade = runBlocking { clara.list("repertoire") { Piece(it) } }.first { it.title.startsWith("Ballade") }
        // Clara reports presence while playing the Ballade, 120 seconds in, which the feed line
        // shows as 2 min.
        runBlocking { clara.obj("practice/presence", "PUT", json("session_id" to "clara-1", "piece_id" to ballade.id, "elapsed_seconds" to 120)) }
        signInDemo()
        click("Discover")
        waitFor("Practicing Ballade No. 1 in G minor · 2 min")
        click("Encourage")
        waitFor("Encourage Clara Novak")
        click("Send")
        // Polls Clara's notifications until the newest, at index 0, carries the text sent when
        // nothing was typed in the dialog.
        compose.waitUntil(15_000) {
            runBlocking { clara.obj("notifications") }.getJSONArray("items").optJSONObject(0)?.optString("body") == "sent you encouragement: “Keep going!”"
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class EmptyFeedLeadsToPeopleSearchTest : DiscoverTestBase() {
    @Test
    fun emptyFeedLeadsToPeopleSearch() {
        val demo = session("demo")
        val id = runBlocking { demo.obj("me") }.getLong("id")
        runBlocking {
            // Before the app opens, the demo unfollows everyone it follows and hides its own
            // posts, so the feed has nothing to show.
            demo.list("users/$id/following") { it.getLong("id") }.forEach { demo.obj("users/$it/follow", "DELETE") }
            demo.obj("preferences", "PATCH", json("show_own_posts" to false))
        }
        signInDemo()
        click("Discover")
        waitFor("Follow musicians to see their updates here.")
        click("Find musicians")
        waitFor("Discover people")
    }
}

