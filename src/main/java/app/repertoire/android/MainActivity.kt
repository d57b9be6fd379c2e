/*
 * Hosts the Compose UI and copies deep-link data from repertoire links into the shared view model,
 * on first launch and on each new intent.
 */
package app.repertoire.android

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels

class MainActivity : ComponentActivity() {
    private val model: RepertoireModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Skipped when the activity is recreated, so a restored activity does not apply the launch
        // link again.
        if (savedInstanceState == null) acceptInvite(intent)
        setContent { Repertoire(model) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        acceptInvite(intent)
    }

    private fun acceptInvite(intent: Intent?) {
        intent?.data?.let { uri ->
            if (uri.scheme == "repertoire" && uri.host == "invite") {
                uri.getQueryParameter("code")?.let { model.inviteCode = it.take(64) }
            }
            if (uri.scheme == "repertoire" && uri.host == "profile") {
                // Only a single positive numeric path segment is kept; any other path sets
                // linkedProfile to null.
                model.linkedProfile = (uri.pathSegments.singleOrNull()?.toLongOrNull()?.takeIf { it > 0 })
            }
        }
    }
}
