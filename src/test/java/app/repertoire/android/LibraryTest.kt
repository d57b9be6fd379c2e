/*
 * Drives the library screens through MainActivity against the replacement server. It covers the
 * repertoire sections and refresh, the empty state, catalogue search and recommendations, a failed
 * catalogue load, adding a piece, and the details page: status, ranking, removal, the plan and
 * starting practice. LibraryTestBase builds a second session of the demo account on first use, for
 * changes made beside the app and for checking what the server stored. The tests tap Refresh after
 * such changes before looking for them on screen. click scrolls to a control before tapping it,
 * and until runs the main looper between checks on the model.
 */
package app.repertoire.android

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** My Repertoire, Search, Details and Add a piece, driven through MainActivity against the replacement server. */
/** Each test runs in a class, and so a JVM, of its own (see pom.xml). */
abstract class LibraryTestBase : AppTest() {
    /** A second session of the demo account, for changes made beside the app. */
    protected val demo by lazy { session("demo") }
    /**
     * Returns the first piece in the whole catalogue whose title starts with the given text, and
     * throws if none does.
     */
    protected fun pieceId(title: String) = runBlocking { demo.list("pieces") { Piece(it) } }.first { it.title.startsWith(title) }.id
    /**
     * The demo's saved repertoire as the server holds it, read fresh on each call.
     */
    protected fun saved() = runBlocking { demo.list("repertoire") { Piece(it) } }
    /** Waits for a condition on the model, letting the main looper run between checks. */
    protected fun until(condition: () -> Boolean) = compose.waitUntil(15_000) { compose.waitForIdle(); condition() }
    /** Taps a control, scrolling a page or a list to it first (the default screen is small). */
    protected fun click(text: String, clickable: Boolean = true) {
        // With clickable false, nodes without a click action match too.
        val target = hasText(text).let { if (clickable) it and hasClickAction() else it }
        // A node not yet in the tree is brought in by scrolling the first scrollable node to it.
        if (compose.onAllNodes(target).fetchSemanticsNodes().isEmpty()) compose.onAllNodes(hasScrollAction())[0].performScrollToNode(target)
        // performScrollTo fails for a node with no scrollable parent, so that failure is ignored
        // and the click still happens.
        compose.onNode(target).apply { runCatching { performScrollTo() } }.performClick()
    }
}

@RunWith(RobolectricTestRunner::class)
class RepertoireShowsItsSectionsAndRefreshesTest : LibraryTestBase() {
    @Test
    fun repertoireShowsItsSectionsAndRefreshes() {
        signInDemo()
        waitFor("Moonlight")
        listOf("Played", "Learning", "Want to Play", "Clair de lune (Suite bergamasque)").forEach {
            compose.onNode(hasScrollAction()).performScrollToNode(hasText(it))
        }
        // Status.Want.key is the value the server takes for the status. The change is made beside
        // the app, so the screen shows it only after Refresh.
        runBlocking { demo.obj("repertoire/${pieceId("Für Elise")}", "PUT", json("status" to Status.Want.key)) }
        compose.onNodeWithContentDescription("Refresh").performClick()
        // Retries the scroll until Für Elise is back in the refreshed list.
        compose.waitUntil(15_000) { runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText("Für Elise")) }.isSuccess }
        click("Für Elise")
        waitFor("Practice plan")
        // "Remove from repertoire" shows the piece is still saved under its new status.
        compose.onNodeWithText("Remove from repertoire").assertExists()
    }
}

@RunWith(RobolectricTestRunner::class)
class EmptyRepertoireOffersTheCatalogueTest : LibraryTestBase() {
    @Test
    fun emptyRepertoireOffersTheCatalogue() {
        signInDemo()
        // Deletes each saved piece through the API, leaving the repertoire empty for the refresh.
        saved().forEach { runBlocking { demo.obj("repertoire/${it.id}", "DELETE") } }
        compose.onNodeWithContentDescription("Refresh").performClick()
        waitFor("Your repertoire is empty")
        click("Search catalogue")
        waitFor("Recommended for you")
    }
}

@RunWith(RobolectricTestRunner::class)
class SearchFindsPiecesAndRecommendsWithoutAQueryTest : LibraryTestBase() {
    @Test
    fun searchFindsPiecesAndRecommendsWithoutAQuery() {
        signInDemo()
        click("Search")
        waitFor("Recommended for you")
        // The demo plays the piano: unsaved pieces are recommended, saved ones are not.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Ballade No. 1 in G minor"))
        compose.onNodeWithText("Nocturne in E-flat major").assertDoesNotExist()
        // The query has a misspelt word and a split catalogue number, yet the search still finds
        // the Nocturne.
        compose.onNodeWithText("Title, composer, or catalogue").performTextInput("noctune op 9")
        waitFor("Nocturne in E-flat major")
        // With a query, the results replace the recommendations.
        compose.onNodeWithText("Recommended for you").assertDoesNotExist()
        compose.onNodeWithText("Ballade No. 1 in G minor").assertDoesNotExist()
        compose.onNodeWithContentDescription("Clear search").performClick()
        waitFor("Recommended for you")
    }
}

@RunWith(RobolectricTestRunner::class)
class CatalogueFailureShowsItsErrorWithRetryTest : LibraryTestBase() {
    @Test
    fun catalogueFailureShowsItsErrorWithRetry() {
        signInDemo()
        click("Search")
        waitFor("Recommended for you")
        // With the server stopped, the refresh below cannot connect.
        server.stop()
        compose.runOnUiThread { model.refreshCatalogue() }
        waitFor("Couldn’t connect to the server")
        compose.onNode(hasText("Retry") and hasClickAction()).assertExists()
        // The catalogue already loaded stays in use.
        compose.onNodeWithText("Recommended for you").assertExists()
    }
}

@RunWith(RobolectricTestRunner::class)
class AddingAPieceOpensItsDetailsTest : LibraryTestBase() {
    @Test
    fun addingAPieceOpensItsDetails() {
        signInDemo()
        compose.onNodeWithContentDescription("Add a piece").performClick()
        waitFor("Add piece")
        compose.onNodeWithText("Title").performTextInput("Sonatina in G")
        // With only a title filled in, Add piece stays disabled.
        compose.onNode(hasText("Add piece") and hasClickAction()).assertIsNotEnabled()
        compose.onNodeWithText("Composer").performTextInput("Anton Diabelli")
        compose.onNodeWithText("Catalogue number").performTextInput("Op. 151 No. 1")
        click("Add piece")
        // "Community enjoyment" belongs to the details page, so saving opened the new piece's
        // details.
        waitFor("Community enjoyment")
        compose.onNodeWithText("Anton Diabelli · Op. 151 No. 1").assertExists()
        compose.onNodeWithText("Add piece").assertDoesNotExist()
        assertEquals(true, runBlocking { demo.list("pieces") { Piece(it) } }.any { it.title == "Sonatina in G" })
    }
}

@RunWith(RobolectricTestRunner::class)
class DetailsSetsStatusRanksAndRemovesTest : LibraryTestBase() {
    @Test
    fun detailsSetsStatusRanksAndRemoves() {
        signInDemo()
        waitFor("Moonlight")
        click("Clair de lune (Suite bergamasque)")
        waitFor("Community enjoyment")
        click("Learning")
        // Waits for the model's saved list to show Learning. The next line checks that the server
        // agrees.
        until { !model.busy && model.saved.first { it.title.startsWith("Clair") }.status == Status.Learning }
        assertEquals(Status.Learning, saved().first { it.title.startsWith("Clair") }.status)
        click("Played")
        waitFor("How did you like it?")
        compose.onNode(hasText("Save ranking") and hasClickAction()).assertIsNotEnabled()
        click("I loved it")
        // Picking this neighbour places Clair de lune just before Träumerei among the loved
        // pieces.
        click("Before Träumerei (Kinderszenen)")
        compose.onNodeWithText("Difficulty, 1 to 10 (optional)").performTextInput("4")
        click("Save ranking")
        // Second of three loved pieces: 10.0 less half the tier's 3.2 span.
        waitFor("8.4")
        // Reads the loved pieces in forStatus order, keeping six characters of each title. Clair
        // de lune sits between the Piano Sonata and Träumerei.
        val loved = saved().forStatus(Status.Played).filter { it.rating == Rating.Loved }.map { it.title.take(6) }
        assertEquals(listOf("Piano ", "Clair ", "Träume"), loved)
        // The typed 4 was stored as the piece's difficulty.
        assertEquals(4, saved().first { it.title.startsWith("Clair") }.difficulty)
        click("Remove from repertoire")
        waitFor("Remove this piece?")
        click("Remove")
        waitFor("Moonlight")
        compose.onNodeWithText("Clair de lune (Suite bergamasque)").assertDoesNotExist()
        assertEquals(null, saved().firstOrNull { it.title.startsWith("Clair") })
    }
}

@RunWith(RobolectricTestRunner::class)
class DetailsOpensThePlanAndStartsPracticeOnAChosenInstrumentTest : LibraryTestBase() {
    @Test
    fun detailsOpensThePlanAndStartsPracticeOnAChosenInstrument() {
        signInDemo()
        waitFor("Moonlight")
        val piece = model.saved.first { it.title.startsWith("Piano Sonata No. 14") }
        // Stores two practice instruments for the piece, so Start practice asks which one to use.
        compose.runOnUiThread { model.savePracticeInstruments(piece.id, listOf("Piano", "Voice")) }
        click(piece.title)
        waitFor("Community enjoyment")
        // The plan label is matched without a click action. The wait below shows that tapping it
        // left the details page, and Back returns there.
        click("Practice plan", clickable = false)
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Community enjoyment")).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithContentDescription("Back").performClick()
        waitFor("Community enjoyment")
        click("Start practice")
        waitFor("Choose your instrument")
        click("Voice")
        until { model.practice != null }
        // The practice started on the chosen piece and the chosen instrument.
        assertEquals(piece.id to "Voice", model.practice!!.pieceId to model.practice!!.instrument)
    }
}

