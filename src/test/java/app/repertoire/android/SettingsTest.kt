/*
 * Robolectric tests for the settings screens: themes and how they are stored, invite codes,
 * preferences and unblocking, a failed preference update, and the manual. SettingsTestBase opens
 * Settings and taps a row. Some tests read the server's state through a separate session, so they
 * check what was actually saved and not only what the UI shows.
 */
package app.repertoire.android

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each test runs in a class, and so a JVM, of its own (see pom.xml). */
abstract class SettingsTestBase : AppTest() {
    protected fun settings(row: String) {
        compose.onNodeWithContentDescription("Settings").performClick()
        tap(row)
    }
}

@RunWith(RobolectricTestRunner::class)
class ThemesRecolourAndAreKeptAcrossRestartsTest : SettingsTestBase() {
    @Test
    fun themesRecolourAndAreKeptAcrossRestarts() {
        signInDemo()
        settings("Themes")
        tap("Silver Screen")
        compose.waitForIdle()
        val app = ApplicationProvider.getApplicationContext<Context>()
        val index = themes.indexOfFirst { it.label == "Silver Screen" }
        // A new RepertoireModel on the same application reads the stored theme back, as it would
        // after a restart.
        assertEquals(index, RepertoireModel(app as android.app.Application).theme)
        // What the app draws with: the accent leads the colour scheme.
        val ui = model.ui
        assertEquals(index, ui.accent)
        // The primary colour is the theme's light or dark colour, whichever the current mode uses.
        assertTrue(ui.theme.primary in listOf(themes[index].light, themes[index].dark))
    }
}

@RunWith(RobolectricTestRunner::class)
class AStoredThemeOutOfRangeIsClampedTest : SettingsTestBase() {
    @Test
    fun aStoredThemeOutOfRangeIsClamped() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // commit writes synchronously, so the model built next reads the new value.
        app.getSharedPreferences("repertoire", Context.MODE_PRIVATE).edit().putInt("theme", 99).commit()
        // A stored 99 is clamped to the last theme, and -3 is clamped to the first.
        assertEquals(themes.lastIndex, RepertoireModel(app).theme)
        app.getSharedPreferences("repertoire", Context.MODE_PRIVATE).edit().putInt("theme", -3).commit()
        assertEquals(0, RepertoireModel(app).theme)
    }
}

@RunWith(RobolectricTestRunner::class)
class ANewMusicianRedeemsAnInviteCodeOnceTest : SettingsTestBase() {
    @Test
    fun aNewMusicianRedeemsAnInviteCodeOnce() {
        signUp("Ben", "ben@example.org", "ben-password")
        val clara = session("clara")
        // Clara's invite code is fetched through her own session.
        val invite = runBlocking { clara.obj("invites").getString("code") }
        signIn("ben@example.org", "ben-password")
        settings("Invite a friend")
        waitFor("Your invite code")
        compose.onNodeWithText("Share invite").assertExists()
        waitFor("Redeem")
        // Redeem stays disabled while the code field is empty.
        compose.onNodeWithText("Redeem").assertIsNotEnabled()
        type("Invite code", invite)
        tap("Redeem")
        // Once redeemed, the screen says a code has already been used.
        waitFor("You’ve already redeemed a referral code.")
        val notices = runBlocking { clara.obj("notifications") }.getJSONArray("items")
        // Clara's notifications mention Ben after he redeems her code.
        assertTrue(notices.toString().contains("Ben"))
    }
}

@RunWith(RobolectricTestRunner::class)
class AnOlderAccountCannotRedeemTest : SettingsTestBase() {
    @Test
    fun anOlderAccountCannotRedeem() {
        signInDemo()
        settings("Invite a friend")
        // The demo account is older than the redeem window, so only this notice is shown.
        waitFor("Referral codes can be redeemed within 14 days of creating an account.")
    }
}

@RunWith(RobolectricTestRunner::class)
class PreferencesFollowTheServerAndBlockedMusiciansCanBeUnblockedTest : SettingsTestBase() {
    @Test
    fun preferencesFollowTheServerAndBlockedMusiciansCanBeUnblocked() {
        val demo = session("demo")
        val amara = runBlocking { demo.list("users", query = mapOf("q" to "Amara")) { it } }.first().getLong("id")
        // Amara is blocked through the API before signing in, so she appears in the blocked list.
        runBlocking { demo.obj("users/$amara/block", "PUT", json()) }
        signInDemo()
        settings("Preferences")
        waitFor("Show my posts in Discover")
        // The server value is read first, so the test can tell when it flips.
        val before = runBlocking { demo.obj("preferences") }.getBoolean("notify_likes")
        // The second switch is the one whose change the wait below checks against notify_likes.
        compose.onAllNodes(isToggleable())[1].performClick()
        compose.waitUntil(10_000) { compose.waitForIdle(); runBlocking { demo.obj("preferences") }.getBoolean("notify_likes") != before }
        waitFor("Amara Okafor")
        // Unblock stays off until the preference update has finished.
        compose.waitUntil(10_000) { compose.onNodeWithText("Unblock").fetchSemanticsNode().config.contains(SemanticsProperties.Disabled).not() }
        tap("Unblock")
        waitFor("No blocked musicians.")
        assertTrue(runBlocking { demo.list("me/blocks") { it } }.isEmpty())
    }
}

@RunWith(RobolectricTestRunner::class)
class AFailedPreferenceUpdateLeavesTheSwitchTest : SettingsTestBase() {
    @Test
    fun aFailedPreferenceUpdateLeavesTheSwitch() {
        signInDemo()
        settings("Preferences")
        waitFor("Show my posts in Discover")
        val switch = compose.onAllNodes(isToggleable())[1]
        // The switch's state is kept to show that the failed update leaves it as it was.
        val before = switch.fetchSemanticsNode().config[SemanticsProperties.ToggleableState]
        // Nothing listens on port 1 of localhost, so the update fails to connect.
        compose.runOnUiThread { model.server = "https://localhost:1" }
        switch.performClick()
        waitFor("Couldn\u2019t connect to the server")
        assertEquals(before, switch.fetchSemanticsNode().config[SemanticsProperties.ToggleableState])
    }
}

@RunWith(RobolectricTestRunner::class)
class TheManualOpensFromSettingsTest : SettingsTestBase() {
    @Test
    fun theManualOpensFromSettings() {
        signInDemo()
        settings("Manual")
        // The manual opens with its content, including the section on practising together.
        waitFor("Practising together")
    }
}

