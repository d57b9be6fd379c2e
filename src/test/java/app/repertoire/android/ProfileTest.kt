/*
 * Robolectric tests for the profile tab, profile editing, people search and paging, connections,
 * public profiles opened from links, practice history paging, and image handling. ProfileTestBase
 * adds navigation helpers and a way to deliver a profile link to the running activity. The avatar
 * and image-scaling tests call RepertoireApi and RepertoireModel directly: one against a local JDK
 * HttpServer, the other with a test PNG served through the shadow content resolver. The other
 * tests work through the UI and check the results through the model or the API.
 */
package app.repertoire.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.File
import java.net.InetSocketAddress
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Each test runs in a class, and so a JVM, of its own (see pom.xml). */
abstract class ProfileTestBase : AppTest() {

    /** Lazy lists compose only the rows on screen, so the row is scrolled to first. */
    protected fun scrollTo(text: String) = compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true))
    /**
     * Goes back through the activity's back dispatcher on the UI thread, the same path a system
     * back press takes.
     */
    protected fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
    protected fun people() { signInDemo(); profileTab(); compose.onNodeWithContentDescription("Discover people").performClick() }
    protected fun profileTab() { compose.onNodeWithText("Profile").performClick(); waitFor("Edit profile") }
    /**
     * Searches users on the server by name. single() fails unless exactly one musician matches.
     */
    protected fun idOf(name: String) = runBlocking { model.api.list("users", query = mapOf("q" to name)) { it.getLong("id") } }.single()

    /** Hands a repertoire://profile link to the running activity, as the system does for a singleTop activity. */
    protected fun openLink(id: Long) = compose.runOnUiThread {
        // The launching intent is saved before onNewIntent runs and is restored afterwards.
        val launch = compose.activity.intent
        // onNewIntent is protected, so it is reached through reflection.
        MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }
            .invoke(compose.activity, Intent(Intent.ACTION_VIEW, Uri.parse("repertoire://profile/$id")))
        // ActivityScenario finds its activity by the launching intent, so that one is put back.
        compose.activity.intent = launch
    }
}

@RunWith(RobolectricTestRunner::class)
class ProfileTabShowsTheMusicianTheirPiecesAndPracticeTest : ProfileTestBase() {
    @Test
    fun profileTabShowsTheMusicianTheirPiecesAndPractice() {
        signInDemo()
        profileTab()
        waitFor("Trying out Repertoire.")
        // The subtitle joins instrument and region with a middle dot.
        compose.onNodeWithText("Piano · Berlin").assertExists()
        compose.onNodeWithText("2 followers").assertExists()
        compose.onNodeWithText("3 following").assertExists()
        compose.onNodeWithText("Level ", substring = true).assertExists()
        waitFor("Practice activity")
        waitFor("practiced in all")
        tap("Want to Play")
        waitFor("Clair de lune (Suite bergamasque)")
        back()
        tap("See all practice")
        waitFor("Even sixteenths at last.")
        back()
        tap("My profile QR code")
        compose.onNodeWithContentDescription("QR code for Demo Musician’s profile").assertExists()
    }
}

@RunWith(RobolectricTestRunner::class)
class EditingTheProfileSavesItsFieldsTest : ProfileTestBase() {
    @Test
    fun editingTheProfileSavesItsFields() {
        signInDemo()
        profileTab()
        tap("Edit profile")
        waitFor("Save profile")
        // The field is scrolled into view and cleared before the new region is typed.
        compose.onNodeWithText("Region").performScrollTo().performTextClearance()
        compose.onNodeWithText("Region").performTextInput("Hamburg")
        tap("Save profile")
        waitFor("Piano · Hamburg")
        // Saving updates the signed-in user in the model as well as the screen.
        assertEquals("Hamburg", model.user?.region)
    }
}

@RunWith(RobolectricTestRunner::class)
class AvatarDownloadsStopAtTheirLimitTest : ProfileTestBase() {
    @Test
    fun avatarDownloadsStopAtTheirLimit() {
        // Declared lengths of the limit and one byte more, then one byte more sent without a length.
        val sizes = mapOf(1L to 262_144, 2L to 262_145, 3L to 262_145)
        // Port 0 lets the system pick a free port; the backlog of 0 leaves it at the default.
        val http = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        http.createContext("/") { exchange ->
            val id = exchange.requestURI.path.split('/')[2].toLong()
            // For id 3 a length of 0 makes HttpServer send the body chunked, with no
            // Content-Length.
            exchange.sendResponseHeaders(200, if (id == 3L) 0 else sizes.getValue(id).toLong())
            // The body is that many zero bytes.
            exchange.responseBody.use { it.write(ByteArray(sizes.getValue(id))) }
        }
        http.start()
        try {
            val api = RepertoireApi("http://localhost:${http.address.port}")
            // Each call builds a Musician with the given id. Its last argument is "1" here and
            // null in the final check.
            fun avatar(id: Long) = runBlocking { api.avatar(Musician(id, "M", "", "", true, false, 0, 0, null, true, "1")) }
            // A body of exactly 262,144 bytes (256 × 1024) comes back whole.
            assertEquals(262_144, avatar(1)?.size)
            // A declared length one byte over the limit gives null.
            assertNull(avatar(2))
            // Going over the limit also gives null when no length is declared.
            assertNull(avatar(3))
            // With the last argument null, no avatar is returned.
            assertNull(runBlocking { api.avatar(Musician(1, "M", "", "", true, false, 0, 0, null, true, null)) })
        } finally { http.stop(0) }
    }
}

@RunWith(RobolectricTestRunner::class)
class PeopleSearchFindsMusiciansAndFollowsThemTest : ProfileTestBase() {
    @Test
    fun peopleSearchFindsMusiciansAndFollowsThem() {
        people()
        waitFor("Clara Novak")
        compose.onNodeWithText("Search musicians by name").performTextInput("jonas")
        // Typing "jonas" filters Clara out of the results.
        gone("Clara Novak")
        waitFor("Jonas Meyer")
        // The demo follows Jonas, so the button reads Unfollow and turns into Follow once clicked.
        tap("Unfollow")
        waitFor("Follow")
        compose.onNodeWithText("Cello · Leipzig").assertExists()
        // The new text is added after the existing query, so the search matches nobody.
        compose.onNodeWithText("Search musicians by name").performTextInput("zz")
        waitFor("No musicians here yet.")
    }
}

@RunWith(RobolectricTestRunner::class)
class PeopleLoadMoreEndsOnAShortPageTest : ProfileTestBase() {
    @Test
    fun peopleLoadMoreEndsOnAShortPage() {
        // Creates 23 musicians named Violist 1 to Violist 23. Sorted by name they run 1, 10–19, 2,
        // 20–23, 3, 4, 5, 6 for the first 20. That leaves 7, 8 and 9 for the second page.
        for (n in 1..23) signUp("Violist $n", "violist$n@example.org", "violist-password")
        people()
        compose.onNodeWithText("Search musicians by name").performTextInput("violist")
        waitFor("Violist 1")
        scrollTo("Load more")
        compose.onNodeWithText("Load more").performClick()
        // By name, the first page ends at "Violist 6"; the second holds 7, 8 and 9, and is the last.
        compose.waitUntil(15_000) { runCatching { scrollTo("Violist 9") }.isSuccess }
        // A short page ends the list, so no Load more row is left.
        assertTrue(runCatching { scrollTo("Load more") }.isFailure)
    }
}

@RunWith(RobolectricTestRunner::class)
class PublicProfileFromALinkOffersPracticeReportAndBlockTest : ProfileTestBase() {
    @Test
    fun publicProfileFromALinkOffersPracticeReportAndBlock() {
        signInDemo()
        val clara = idOf("clara")
        openLink(clara)
        waitFor("Pianist and teacher; slow practice believer.")
        tap("Report")
        waitFor("Report user")
        // Cancel is picked inside the report dialog, which closes without reporting.
        compose.onNode(hasText("Cancel") and hasAnyAncestor(isDialog())).performClick()
        tap("Practice together")
        waitFor("Choose a piece to practice together")
        // Picking a piece starts a session with Clara as partner, which the wait below checks.
        compose.onNodeWithText(model.saved.first().title).performClick()
        compose.waitUntil(15_000) { model.practice?.partnerId == clara }
        back()
        waitFor("Pianist and teacher")
        // The public profile lists Clara's pieces and posts; scrolling to each checks that both
        // are shown.
        scrollTo("Nocturne in E-flat major")
        scrollTo("Coda is finally under my fingers.")
        back()
        openLink(clara)
        waitFor("Pianist and teacher")
        tap("Block")
        // The confirming Block button is inside the dialog, apart from the profile's own Block
        // button.
        compose.onNode(hasText("Block") and hasAnyAncestor(isDialog())).performClick()
        gone("Pianist and teacher")
        val blocked = runBlocking { model.api.list("me/blocks") { it.getLong("id") } }
        // The demo's blocks list holds Clara and no one else.
        assertEquals(listOf(clara), blocked)
    }
}

@RunWith(RobolectricTestRunner::class)
class FollowAndUnfollowUpdateTheCountsTest : ProfileTestBase() {
    @Test
    fun followAndUnfollowUpdateTheCounts() {
        signInDemo()
        openLink(idOf("jonas"))
        waitFor("2 followers")
        tap("Unfollow")
        // Unfollowing drops Jonas's count from 2 to 1, and the demo's following count in the model
        // from 3 to 2.
        waitFor("1 followers")
        compose.waitUntil(15_000) { model.user?.followingCount == 2 }
        tap("Follow")
        waitFor("2 followers")
        compose.waitUntil(15_000) { model.user?.followingCount == 3 }
    }
}

@RunWith(RobolectricTestRunner::class)
class ConnectionsListFollowersAndFollowingAndOpenTheirProfilesTest : ProfileTestBase() {
    @Test
    fun connectionsListFollowersAndFollowingAndOpenTheirProfiles() {
        signInDemo()
        profileTab()
        // Opens the list of musicians the demo follows.
        tap("3 following")
        waitFor("Amara Okafor")
        compose.onNodeWithText("Jonas Meyer").assertExists()
        tap("Amara Okafor")
        waitFor("Violinist working through the Bach solo works.")
        // Two backs: one leaves Amara's profile, the other leaves the following list.
        back()
        back()
        tap("2 followers")
        waitFor("Clara Novak")
        // Amara is followed by the demo but does not follow the demo.
        compose.onNodeWithText("Amara Okafor").assertDoesNotExist()
    }
}

@RunWith(RobolectricTestRunner::class)
class PracticeHistoryPagingEndsOnAShortPageTest : ProfileTestBase() {
    @Test
    fun practiceHistoryPagingEndsOnAShortPage() {
        signInDemo()
        // 25 new sessions before the demo's 8: the second page holds the 3 oldest, and is the last.
        val piece = model.saved.first().id
        runBlocking {
            // Each session gets a distinct id, paging-0 to paging-24, and lasts 60 seconds.
            repeat(25) { model.api.obj("practice", "POST", json("session_id" to "paging-$it", "piece_id" to piece, "duration_seconds" to 60)) }
        }
        profileTab()
        tap("See all practice")
        waitFor("Load more")
        // The bars 3–6 entry belongs to one of the oldest sessions, so it is not on the first
        // page.
        compose.onNodeWithText("bars 3–6", substring = true).assertDoesNotExist()
        tap("Load more")
        waitFor("bars 3–6")
        gone("Load more")
    }
}


/** A picture of a grey ramp, with about one pixel in eight a random colour. */
private fun picture(file: File, width: Int, height: Int): Uri {
    // A fixed seed gives the same picture on every run.
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    val random = java.util.Random(1)
    // One pixel in eight gets a random colour. The rest get a grey whose level x * 255 / width is
    // copied into all three channels by multiplying by 0x010101; for example, x = 900 of 1800
    // gives 127, or 0x7F7F7F.
    for (x in 0 until width) for (y in 0 until height) image.setRGB(x, y, if (random.nextInt(8) == 0) random.nextInt() else x * 255 / width * 0x010101)
    ImageIO.write(image, "png", file)
    // As a photo picker hands it on: a content Uri that opens as a stream.
    val uri = Uri.parse("content://app.repertoire.test/${file.name}")
    // Each open of the Uri gets a new stream over the file.
    shadowOf(ApplicationProvider.getApplicationContext<Context>().contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
    return uri
}

@RunWith(RobolectricTestRunner::class)
class PickedImagesAreScaledAndCompressedUnderTheirLimitTest {
    @Test
    fun pickedImagesAreScaledAndCompressedUnderTheirLimit() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // The model is built directly on the application, with no activity or UI.
        val model = RepertoireModel(app)
        val uri = picture(File(app.cacheDir, "photo.png"), 1800, 1200)
        // encodeImage returns Base64 text, which is decoded here to compare byte sizes.
        fun encode(limit: Int) = Base64.decode(runBlocking { model.encodeImage(uri, 900, limit) }, Base64.DEFAULT)
        val best = encode(Int.MAX_VALUE)
        val image = BitmapFactory.decodeByteArray(best, 0, best.size)
        // The 1800 × 1200 picture is scaled to 900 wide while keeping its 3:2 shape, giving 900 ×
        // 600.
        assertEquals(900 to 600, image.width to image.height)
        // One byte less than the first attempt: a lower quality fits.
        assertTrue(encode(best.size - 1).size < best.size)
        // 1,000 bytes is too small for any attempt, so encoding fails with the message shown to
        // the user.
        val tooLarge = runCatching { encode(1_000) }.exceptionOrNull()
        assertEquals("Choose a smaller profile image.", tooLarge?.message)
    }
}

@RunWith(RobolectricTestRunner::class)
class APickedPhotoAndBannerAreUploadedTest : ProfileTestBase() {
    private fun pick(button: String, uri: Uri) {
        tap(button)
        val activity = shadowOf(compose.activity)
        // Delivers the picker's result to the request the button started, with the picture's Uri
        // as the data.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun aPickedPhotoAndBannerAreUploaded() {
        signInDemo()
        profileTab()
        tap("Edit profile")
        waitFor("Save profile")
        val (id, before) = model.user!!.let { it.id to it.avatar }
        pick("Change profile photo", picture(File(compose.activity.cacheDir, "photo.png"), 1600, 1200))
        // waitForIdle inside the condition lets pending UI work run. The avatar value changes once
        // the upload has finished.
        compose.waitUntil(30_000) { compose.waitForIdle(); model.user?.avatar != before }
        val avatar = runBlocking { model.api.avatar(model.user!!) }!!
        // A 1600-wide photo is stored 384 pixels wide.
        assertEquals(384, BitmapFactory.decodeByteArray(avatar, 0, avatar.size).width)
        pick("Choose banner image", picture(File(compose.activity.cacheDir, "banner.png"), 1800, 600))
        waitFor("Remove banner", 30_000)
        // Finds the banner opacity slider by its value, 0.22 within 0.10 to 0.35, and sets it to
        // 0.3.
        compose.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo(0.22f, 0.10f..0.35f))).performSemanticsAction(SemanticsActions.SetProgress) { it(0.3f) }
        // The stored opacity is compared with a small tolerance because it is a floating-point
        // value.
        compose.waitUntil(15_000) { compose.waitForIdle(); kotlin.math.abs(model.user!!.bannerOpacity - 0.3) < 0.001 }
        tap("Remove banner")
        gone("Remove banner")
        // After removal, the server's user record has no banner_version.
        assertNull(runBlocking { model.api.obj("users/$id") }.opt("banner_version"))
    }
}
