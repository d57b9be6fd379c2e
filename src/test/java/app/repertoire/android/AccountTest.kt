/*
 * Drives account flows through MainActivity under Robolectric: signing up from an invite,
 * restoring a session, refusing a wrong password and resetting it, server settings, the demo
 * followed by sign-out and deletion, and system-bar insets. Each class inherits from AppTest a
 * ReplacementServer, the compose rule and helpers such as waitFor, tap, type and signIn. The tests
 * mix UI steps with direct API calls from session() and reads of server.outbox. Each step
 * therefore waits for the screen or the server to settle before the next check reads them.
 */
package app.repertoire.android

import android.content.Context
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Each test runs in a class, and so a JVM, of its own (see pom.xml). */
abstract class AccountTestBase : AppTest() {
    /**
     * Enters a password that does not match, then closes the error dialog by its OK button. The
     * last check shows that the failed attempt never reached the signed-in screen, so callers
     * carry on from the sign-in form.
     */
    protected fun signInFails() {
        waitFor("Try the demo")
        type("Email", "jonas@repertoire.example"); type("Password", "not-the-password")
        tap("Sign in")
        // waitFor matches substrings and any number of nodes, but onNodeWithText below needs
        // exactly one node whose whole text is OK.
        waitFor("OK")
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("My Repertoire").assertDoesNotExist()
    }
}

@RunWith(RobolectricTestRunner::class)
class SignUpWithAnInviteLinkAndVerifyTest : AccountTestBase() {
    @Test
    fun signUpWithAnInviteLinkAndVerify() {
        val clara = session("clara")
        // Clara's own API session creates the invite. The call runs inside runBlocking, so the
        // test thread waits for the server's reply before using the code.
        val invite = runBlocking { clara.obj("invites").getString("code") }
        // What MainActivity keeps from a repertoire://invite?code= link.
        model.inviteCode = invite
        // The last assertion checks that Clara, the inviter, was notified of the new account,
        // which shows that this code travelled with the signup.
        waitFor("Try the demo")
        tap("Create an account")
        type("Name", "Ada Lovelace"); type("Email", "ada@example.org"); type("Password", "correct horse")
        tap("Create account")
        waitFor("Verify your email")
        // The outbox holds each mail the server sent as text, newest last. The recipient line
        // shows that the verification mail went to Ada.
        assertTrue(server.outbox.last().startsWith("To ada@example.org"))
        // The code can be sent again once the 30-second cooldown has run out.
        val sent = server.outbox.size
        // Only the compose clock moves, so the 31 seconds pass at once. That is one second past
        // the 30-second cooldown, so the button has surely come back.
        compose.mainClock.advanceTimeBy(31_000)
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Resend code").fetchSemanticsNodes().isNotEmpty() }
        tap("Resend code")
        // The outbox is counted before the resend, so this wait proves a new mail arrived and
        // code() below reads the resent code, not the first one.
        compose.waitUntil(15_000) { server.outbox.size == sent + 1 }
        type("Verification code", code())
        tap("Verify")
        waitFor("My Repertoire")
        // Notifications are read through Clara's session, not the app's. The check searches the
        // whole JSON text, so it holds whichever field carries the name.
        val notices = runBlocking { clara.obj("notifications") }.getJSONArray("items")
        assertTrue(notices.toString().contains("Ada Lovelace"))
    }
}

@RunWith(RobolectricTestRunner::class)
class TheSessionIsRestoredOnTheNextLaunchTest : AccountTestBase() {
    @Test
    fun theSessionIsRestoredOnTheNextLaunch() {
        signIn("clara@repertoire.example", "clara-password")
        // A second RepertoireModel, built on the same application context and with no activity,
        // plays the next launch. Its user is expected to load from what the sign-in above left on
        // the device.
        val next = RepertoireModel(ApplicationProvider.getApplicationContext())
        // Reading the model alone does not run the main looper; waitForIdle does.
        compose.waitUntil(15_000) { compose.waitForIdle(); next.user != null }
        assertEquals("Clara Novak", next.user?.name)
    }
}

@RunWith(RobolectricTestRunner::class)
class WrongPasswordIsRefusedAndResetSetsANewOneTest : AccountTestBase() {
    @Test
    fun wrongPasswordIsRefusedAndResetSetsANewOne() {
        // Starts from a refused sign-in, so the reset flow is reached from the error state.
        signInFails()
        tap("Forgot password?")
        // performTextReplacement overwrites what the field holds, whereas type appends to it.
        compose.onNodeWithText("Email").performTextReplacement("jonas@repertoire.example")
        tap("Send reset code")
        waitFor("we sent it a reset code")
        // At this point the newest mail in the outbox is the reset mail, so code() gives the reset
        // code.
        type("Reset code", code()); type("New password", "a new password")
        tap("Reset password")
        waitFor("Try the demo")
        // Replacement rather than type, so any text left in the field cannot join the new
        // password.
        compose.onNodeWithText("Password").performTextReplacement("a new password")
        tap("Sign in")
        waitFor("My Repertoire")
    }
}

@RunWith(RobolectricTestRunner::class)
class ServerSettingsRefuseABadAddressAndOfferTheHostedServerTest : AccountTestBase() {
    @Test
    fun serverSettingsRefuseABadAddressAndOfferTheHostedServer() {
        waitFor("Try the demo")
        tap("Server settings")
        // The address field is found by its current text, which is server.url as AppTest stored it
        // in preferences before launch.
        compose.onNodeWithText(server.url).performTextReplacement("http://localhost:1")
        compose.onNodeWithText("Save").performClick()
        // A plain http address is refused with this message, shown in a dialog that OK then
        // closes.
        waitFor("Enter an HTTPS server address.")
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("Use hosted server").performClick()
        compose.onNodeWithText(HOSTED_SERVER).assertExists()
        compose.onNodeWithText("Cancel").performClick()
        // After Cancel the preference still holds the replacement server's url. Neither the
        // refused address nor the hosted one was saved.
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("repertoire", Context.MODE_PRIVATE)
        assertEquals(server.url, prefs.getString("server", null))
    }
}

@RunWith(RobolectricTestRunner::class)
class DemoThenSignOutThenDeleteAccountTest : AccountTestBase() {
    @Test
    fun demoThenSignOutThenDeleteAccount() {
        signInDemo()
        compose.onNodeWithContentDescription("Settings").performClick()
        tap("Sign out")
        // Once the confirmation opens, two nodes read Sign out. Index 1 is the second in semantics
        // order, the one that confirms.
        compose.onAllNodes(androidx.compose.ui.test.hasText("Sign out"))[1].performClick()
        waitFor("Try the demo")
        signIn("jonas@repertoire.example", "jonas-password")
        compose.onNodeWithContentDescription("Settings").performClick()
        // After the account is deleted, signing in again with the same credentials must bring up
        // the error dialog, which waitFor("OK") detects.
        tap("Delete Account")
        compose.onNodeWithText("Delete").performClick()
        waitFor("Try the demo")
        type("Email", "jonas@repertoire.example"); type("Password", "jonas-password")
        tap("Sign in")
        waitFor("OK")
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class SignedOutScreensKeepClearOfTheSystemBarsTest : AccountTestBase() {
    @Test
    fun signedOutScreensKeepClearOfTheSystemBars() {
        // A phone's 63 px status bar and 42 px navigation bar, which enableEdgeToEdge draws under.
        fun bars() = compose.runOnUiThread {
            // The insets are dispatched to the decor view on the UI thread after the screen is up.
            // The waitUntil calls that follow let recomposition apply the padding.
            ViewCompat.dispatchApplyWindowInsets(compose.activity.window.decorView, WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 63, 0, 0))
                .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 42)).build())
        }
        // Takes the smallest top edge, in root pixels, among all nodes with the text. A title
        // matched twice is therefore judged by its highest copy.
        fun top(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().minOf { it.boundsInRoot.top }
        waitFor("Try the demo")
        bars()
        compose.waitUntil { top("Repertoire") >= 63 }
        // Signed in, the top bar alone keeps clear of the status bar, once.
        signInDemo()
        bars()
        compose.waitUntil { top("My Repertoire") >= 63 }
        // Staying below 126 px, twice the 63 px status bar, shows that the inset was applied once
        // and not stacked under the top bar.
        assertTrue(top("My Repertoire") < 126)
    }
}
