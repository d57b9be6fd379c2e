package app.repertoire.android

import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import app.repertoire.android.stubs.ReplacementServer
import app.repertoire.android.testing.FakeAndroidKeyStore
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain

/** MainActivity against a fresh replacement server, with the keystore's stand-in installed first. */
abstract class AppTest {
    val server: ReplacementServer = ReplacementServer.start()
    private val setup = object : ExternalResource() {
        override fun before() {
            FakeAndroidKeyStore.install()
            // The sandbox outlives a test, and so would the view model factory's cached Application.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
            ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("repertoire", Context.MODE_PRIVATE)
                .edit().putString("server", server.url).commit()
        }
        override fun after() { server.stop() }
    }
    val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(setup).around(compose)

    fun waitFor(text: String, timeout: Long = 15_000) =
        compose.waitUntil(timeout) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    fun signInDemo() {
        waitFor("Try the demo")
        compose.onNodeWithText("Try the demo").performClick()
        waitFor("My Repertoire")
    }
}
