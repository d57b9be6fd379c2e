/*
 * Holds the icons and text labels of the main screen as single composable lambdas in one object,
 * so callers pass the same instance to Material slots instead of building a new lambda on each
 * call. Entries come in two shapes: lambdas with no parameters, wrapped in
 * composableLambdaInstance with a fixed group key, and lambdas with a BoxScope or RowScope
 * receiver, written as anonymous functions. The receiver decides which slots an entry fits.
 * RowScope entries match slots whose content runs inside a row, such as button content. The
 * BoxScope entry matches a slot that runs inside a box. No entry holds state: each body emits one
 * Icon or Text with fixed strings, and every lambda is created once, when the object is
 * initialized.
 */
package app.repertoire.android

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared, non-capturing composable lambdas for the icons and labels of the main screen.
internal object MainScreenLabels {
    /**
     * Each entry wraps a lambda that captures nothing, so one shared instance can be handed to
     * every call site and recomposition. The first argument is the key Compose uses to identify
     * this lambda's group, so keys must stay unique within this object. The false flag marks the
     * lambda as untracked, which holds only while the body reads no changing state. The closing
     * cast sets the function shape that callers see. Entries with a receiver are left to the
     * Compose compiler: wrapping them again fails at run time, where a wrapped lambda is cast to
     * a function of more than two parameters.
     */
    internal val backIcon: @Composable () -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -222292209,
            false,
            @Composable {
                // The content description is what accessibility services announce, because the
                // icon shows no text; the auto-mirrored arrow flips direction in right-to-left
                // layouts.
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Back",
                )
            }
        ) as (@Composable () -> Unit)

    /**
     * Icons.Default is an alias of Icons.Filled, so this draws the filled plus glyph.
     */
    internal val addPieceIcon: @Composable () -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(
            10678451,
            false,
            @Composable {
                Icon(
                    imageVector = Icons.Default.Add,
                    contentDescription = "Add a piece",
                )
            }
        ) as (@Composable () -> Unit)

    /**
     * Uses the QR code glyph; screen readers announce it as the user's profile code.
     */
    internal val profileCodeIcon: @Composable () -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(
            83053482,
            false,
            @Composable {
                Icon(
                    imageVector = Icons.Default.QrCode,
                    contentDescription = "My profile QR code",
                )
            }
        ) as (@Composable () -> Unit)

    /**
     * Same pattern as the entries above: one fixed glyph, with a description that names the action
     * rather than the picture.
     */
    internal val discoverPeopleIcon: @Composable () -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -431401247,
            false,
            @Composable {
                Icon(
                    imageVector = Icons.Default.PersonAdd,
                    contentDescription = "Discover people",
                )
            }
        ) as (@Composable () -> Unit)

    /**
     * The glyph is the three-line menu icon, but screen readers announce "Settings", because the
     * description alone sets what is spoken.
     */
    internal val settingsIcon: @Composable () -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(
            145794466,
            false,
            @Composable {
                Icon(
                    imageVector = Icons.Default.Menu,
                    contentDescription = "Settings",
                )
            }
        ) as (@Composable () -> Unit)

    /**
     * This entry takes a BoxScope receiver, so it can only go to a slot that calls its content
     * inside a box. It cannot replace the no-argument icons around it, and its body never uses the
     * receiver.
     */
    internal val notificationsIcon: @Composable BoxScope.() -> Unit =
            @Composable fun BoxScope.() {
                Icon(
                    imageVector = Icons.Default.Notifications,
                    contentDescription = "Notifications",
                )
            }

    /**
     * Only the icon is emitted here; whatever runs the refresh is supplied by the caller's button,
     * not by this lambda.
     */
    internal val refreshIcon: @Composable () -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(
            1332472463,
            false,
            @Composable {
                Icon(
                    imageVector = Icons.Default.Refresh,
                    contentDescription = "Refresh",
                )
            }
        ) as (@Composable () -> Unit)

    /**
     * The play glyph with a "Start practice" description; like every wrapped entry, its key must
     * not collide with another entry's key.
     */
    internal val startPracticeIcon: @Composable () -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -1256838861,
            false,
            @Composable {
                Icon(
                    imageVector = Icons.Default.PlayArrow,
                    contentDescription = "Start practice",
                )
            }
        ) as (@Composable () -> Unit)

    /**
     * RowScope entries fit slots whose content is laid out in a row; Text ignores the receiver, so
     * only the slot type depends on it.
     */
    internal val reconnectRetryLabel: @Composable RowScope.() -> Unit =
            @Composable fun RowScope.() {
                Text("Retry")
            }

    internal val reconnectServerSettingsLabel: @Composable RowScope.() -> Unit =
            @Composable fun RowScope.() {
                Text("Server settings")
            }

    internal val signOutLabel: @Composable RowScope.() -> Unit =
            @Composable fun RowScope.() {
                Text("Sign out")
            }

    internal val acceptLabel: @Composable RowScope.() -> Unit =
            @Composable fun RowScope.() {
                Text("Accept")
            }

    internal val declineLabel: @Composable RowScope.() -> Unit =
            @Composable fun RowScope.() {
                Text("Decline")
            }

    /**
     * This title has no receiver, so it fits slots that take a plain composable, unlike the
     * RowScope button labels next to it.
     */
    internal val practiceTogetherTitle: @Composable () -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(
            471636741,
            false,
            @Composable {
                Text("Practice together?")
            }
        ) as (@Composable () -> Unit)

    internal val tryAgainLabel: @Composable RowScope.() -> Unit =
            @Composable fun RowScope.() {
                Text("Try again")
            }

    /**
     * This is the second of three entries that show the same "Server settings" text; each is its
     * own instance, so changing one string leaves the others as they are.
     */
    internal val unavailableServerSettingsLabel: @Composable RowScope.() -> Unit =
            @Composable fun RowScope.() {
                Text("Server settings")
            }

    internal val okLabel: @Composable RowScope.() -> Unit =
            @Composable fun RowScope.() {
                Text("OK")
            }

    /**
     * The app name is a fixed literal here, so a rename must also update this entry.
     */
    internal val appTitle: @Composable () -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -807180524,
            false,
            @Composable {
                Text("Repertoire")
            }
        ) as (@Composable () -> Unit)

    /**
     * The question mark is part of the shown text, so it appears on screen exactly as written.
     */
    internal val forgotPasswordLabel: @Composable RowScope.() -> Unit =
            @Composable fun RowScope.() {
                Text("Forgot password?")
            }

    internal val tryDemoLabel: @Composable RowScope.() -> Unit =
            @Composable fun RowScope.() {
                Text("Try the demo")
            }

    internal val signInServerSettingsLabel: @Composable RowScope.() -> Unit =
            @Composable fun RowScope.() {
                Text("Server settings")
            }

    internal val saveServerLabel: @Composable RowScope.() -> Unit =
            @Composable fun RowScope.() {
                Text("Save")
            }

    internal val cancelServerLabel: @Composable RowScope.() -> Unit =
            @Composable fun RowScope.() {
                Text("Cancel")
            }

    /**
     * This shows the same text as the three "Server settings" labels but takes no receiver, so it
     * cannot be swapped with them in either direction.
     */
    internal val serverSettingsTitle: @Composable () -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(
            364063338,
            false,
            @Composable {
                Text("Server settings")
            }
        ) as (@Composable () -> Unit)

    /**
     * Like the labels above, this draws only text; the switch to the hosted server is done by
     * whatever button receives this lambda.
     */
    internal val useHostedServerLabel: @Composable RowScope.() -> Unit =
            @Composable fun RowScope.() {
                Text("Use hosted server")
            }

    /**
     * This duplicates reconnectRetryLabel's text as a separate instance, so editing one leaves the
     * other unchanged.
     */
    internal val retryLabel: @Composable RowScope.() -> Unit =
            @Composable fun RowScope.() {
                Text("Retry")
            }
}

