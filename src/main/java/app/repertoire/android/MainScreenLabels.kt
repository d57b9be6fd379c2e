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
internal object `ComposableSingletons$MainActivityKt` {
    /**
     * Each entry wraps a lambda that captures nothing, so one shared instance can be handed to
     * every call site and recomposition. The first argument is the key Compose uses to identify
     * this lambda's group, so keys must stay unique within this object. The false flag marks the
     * lambda as untracked, which holds only while the body reads no changing state. The closing
     * cast sets the function shape that callers see. Entries with a receiver are left to the
     * Compose compiler: wrapping them again fails at run time, where a wrapped lambda is cast to
     * a function of more than two parameters.
     */
    internal val `lambda$-222292209`: @Composable () -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -222292209,
            false,
            @Composable {
                // AutoMirrored picks the arrow for the layout direction, so the arrow flips in
                // right-to-left locales.
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Back",
                )
            }
        ) as (@Composable () -> Unit)

    internal val `lambda$10678451`: @Composable () -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(
            10678451,
            false,
            @Composable {
                // Screen readers announce the content description for an icon-only control, so
                // editing this text changes what users without sight hear.
                Icon(
                    imageVector = Icons.Default.Add,
                    contentDescription = "Add a piece",
                )
            }
        ) as (@Composable () -> Unit)

    internal val `lambda$83053482`: @Composable () -> Unit =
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

    internal val `lambda$-431401247`: @Composable () -> Unit =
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

    internal val `lambda$145794466`: @Composable () -> Unit =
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
     * The BoxScope receiver lets this lambda fill slots whose content parameter is BoxScope.() ->
     * Unit. Changing the receiver changes which slots accept it.
     */
    internal val `lambda$-1640345698`: @Composable BoxScope.() -> Unit =
            @Composable fun BoxScope.() {
                Icon(
                    imageVector = Icons.Default.Notifications,
                    contentDescription = "Notifications",
                )
            }

    internal val `lambda$1332472463`: @Composable () -> Unit =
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

    internal val `lambda$-1256838861`: @Composable () -> Unit =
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
     * The RowScope receiver matches button content slots such as the Material3 Button content
     * parameter, which is RowScope.() -> Unit.
     */
    internal val `lambda$-1857215642`: @Composable RowScope.() -> Unit =
            @Composable fun RowScope.() {
                Text("Retry")
            }

    internal val `lambda$1092688377`: @Composable RowScope.() -> Unit =
            @Composable fun RowScope.() {
                Text("Server settings")
            }

    internal val `lambda$1405276834`: @Composable RowScope.() -> Unit =
            @Composable fun RowScope.() {
                Text("Sign out")
            }

    internal val `lambda$1171592254`: @Composable RowScope.() -> Unit =
            @Composable fun RowScope.() {
                Text("Accept")
            }

    internal val `lambda$-958342208`: @Composable RowScope.() -> Unit =
            @Composable fun RowScope.() {
                Text("Decline")
            }

    /**
     * This entry has no receiver, so it fits plain () -> Unit slots but not RowScope button
     * content.
     */
    internal val `lambda$471636741`: @Composable () -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(
            471636741,
            false,
            @Composable {
                Text("Practice together?")
            }
        ) as (@Composable () -> Unit)

    internal val `lambda$-851129071`: @Composable RowScope.() -> Unit =
            @Composable fun RowScope.() {
                Text("Try again")
            }

    /**
     * Several entries show the same "Server settings" label under different keys. They are
     * separate instances, so editing one label leaves the others unchanged.
     */
    internal val `lambda$1536782564`: @Composable RowScope.() -> Unit =
            @Composable fun RowScope.() {
                Text("Server settings")
            }

    internal val `lambda$-2006349811`: @Composable RowScope.() -> Unit =
            @Composable fun RowScope.() {
                Text("OK")
            }

    internal val `lambda$-807180524`: @Composable () -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -807180524,
            false,
            @Composable {
                Text("Repertoire")
            }
        ) as (@Composable () -> Unit)

    internal val `lambda$-823630519`: @Composable RowScope.() -> Unit =
            @Composable fun RowScope.() {
                Text("Forgot password?")
            }

    internal val `lambda$1985734086`: @Composable RowScope.() -> Unit =
            @Composable fun RowScope.() {
                Text("Try the demo")
            }

    internal val `lambda$-431964315`: @Composable RowScope.() -> Unit =
            @Composable fun RowScope.() {
                Text("Server settings")
            }

    internal val `lambda$545113105`: @Composable RowScope.() -> Unit =
            @Composable fun RowScope.() {
                Text("Save")
            }

    internal val `lambda$-1747967921`: @Composable RowScope.() -> Unit =
            @Composable fun RowScope.() {
                Text("Cancel")
            }

    /**
     * Unlike the other "Server settings" entries, this one has no RowScope receiver, so it is not
     * interchangeable with them.
     */
    internal val `lambda$364063338`: @Composable () -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(
            364063338,
            false,
            @Composable {
                Text("Server settings")
            }
        ) as (@Composable () -> Unit)

    internal val `lambda$1301540342`: @Composable RowScope.() -> Unit =
            @Composable fun RowScope.() {
                Text("Use hosted server")
            }

    /**
     * This duplicates the "Retry" label of an earlier entry under its own key. Both need editing
     * to keep the wording consistent.
     */
    internal val `lambda$-492272420`: @Composable RowScope.() -> Unit =
            @Composable fun RowScope.() {
                Text("Retry")
            }
}

