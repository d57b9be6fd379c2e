/*
 * Gives each UI test a ReplacementServer of its own, and prepares the device before MainActivity
 * launches: it installs FakeAndroidKeyStore, clears the cached view-model factory and stores the
 * server address. It also offers helpers that find Compose nodes by their text and act on them.
 * The RuleChain runs setup outside the compose rule, so the preferences are written before the
 * activity starts and the server stops only after the activity finishes. Helpers such as session
 * and signUp talk to the server through RepertoireApi, beside the UI.
 */
package app.repertoire.android

import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import app.repertoire.android.stubs.ReplacementServer
import app.repertoire.android.testing.FakeAndroidKeyStore
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain

/** MainActivity against a fresh replacement server, with the keystore's stand-in installed first. */
abstract class AppTest {
    /**
     * Started when the instance is built, before any rule runs, so setup can already write its
     * url.
     */
    val server: ReplacementServer = ReplacementServer.start()
    private val setup = object : ExternalResource() {
        override fun before() {
            FakeAndroidKeyStore.install()
            // The sandbox outlives a test, and so would the view model factory's cached Application.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
            // commit writes synchronously, so the activity reads this server address when it
            // launches.
            ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("repertoire", Context.MODE_PRIVATE)
                .edit().putString("server", server.url).commit()
        }
        override fun after() { server.stop() }
    }
    val compose = createAndroidComposeRule<MainActivity>()
    /**
     * setup's before runs first and its after runs last, around the activity's whole life.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(setup).around(compose)

    /**
     * Matches substrings and counts any number of nodes, so duplicates do not fail it the way a
     * single-node lookup would.
     */
    fun waitFor(text: String, timeout: Long = 15_000) =
        compose.waitUntil(timeout) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    val model: RepertoireModel get() = ViewModelProvider(compose.activity)[RepertoireModel::class.java]

    /**
     * Scrolling first lets a control below the fold take the click. This fails unless exactly one
     * node has this text.
     */
    fun tap(text: String, substring: Boolean = false) = compose.onNodeWithText(text, substring).performScrollTo().performClick()
    fun gone(text: String) = compose.waitUntil(15_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty() }

    /** Another session of a seeded musician ("demo", "clara", …), for what others do beside the app. */
    fun session(login: String) = runBlocking {
        val auth = RepertoireApi(server.url)
        RepertoireApi(server.url, (if (login == "demo") auth.obj("auth/demo", "POST", json())
            else auth.obj("auth/login", "POST", json("email" to "$login@repertoire.example", "password" to "$login-password"))).getString("token"))
    }

    /** The last code the server mailed. */
    fun code() = Regex("code is (\\d+)").find(server.outbox.last())!!.groupValues[1]

    /** A new account, signed up and verified with the code the server mails. */
    fun signUp(name: String, email: String, password: String) = runBlocking {
        val api = RepertoireApi(server.url)
        // The empty invite_code signs up without an invite. code() on the next line runs after
        // this call, so it reads the mail the signup sent.
        api.obj("auth/signup", "POST", json("name" to name, "email" to email, "password" to password, "invite_code" to ""))
        api.obj("auth/verify-email", "POST", json("email" to email, "code" to code()))
    }

    /**
     * performTextInput adds to what the field already holds.
     */
    fun type(label: String, text: String) = compose.onNodeWithText(label).performTextInput(text)

    fun signIn(email: String, password: String) {
        waitFor("Try the demo")
        type("Email", email); type("Password", password)
        tap("Sign in")
        waitFor("My Repertoire")
    }

    fun signInDemo() {
        waitFor("Try the demo")
        compose.onNodeWithText("Try the demo").performClick()
        waitFor("My Repertoire")
    }
}
