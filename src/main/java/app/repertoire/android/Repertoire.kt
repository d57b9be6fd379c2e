/*
 * The app's root: the theme, the sign-in flow while nobody is signed in, and otherwise the four
 * tabs with a back stack of pages over them, the top bar, and the dialogs any screen can raise.
 */
package app.repertoire.android

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * The root composable applies the theme and shows exactly one of these: the signed-in app, a
 * loading screen, the reconnect form, email verification or sign-in. The server dialog and a
 * general error alert sit above whichever one is shown.
 */
@Composable
fun Repertoire(model: RepertoireModel) {
    val dark = isSystemInDarkTheme()
    // applyAccent runs again only when system dark mode or model.theme changes. Its result is
    // discarded, and MaterialTheme reads model.ui.theme on the next line.
    remember(dark, model.theme) { applyAccent(model.ui, model.theme, dark, if (dark) darkColorScheme() else lightColorScheme()) }
    MaterialTheme(colorScheme = model.ui.theme) {
        Surface(Modifier.fillMaxSize()) {
            var serverDialog by rememberSaveable { mutableStateOf(false) }
            val user = model.user
            // The window draws behind the system bars (enableEdgeToEdge): signed in, the Scaffold keeps
            // clear of them; signed out, the screens are kept inside the safe area here.
            Box(if (user == null) Modifier.safeDrawingPadding() else Modifier) {
                // The branch order matters. A user wins first, then restoring, and reconnect only
                // while not busy. So during a reconnect attempt the screen falls through to
                // verification or sign-in.
                when {
                    user != null -> SignedIn(model, user) { serverDialog = true }
                    model.restoring -> Loading()
                    // A stored session that could not be loaded waits for the server, not a new sign-in.
                    model.needsReconnect && !model.busy -> Form {
                        // model.error is shown here first, with a fixed text when there is no
                        // error.
                        Text(model.error ?: "Couldn’t reach your server.")
                        Button(RetryServerRef(model), content = MainScreenLabels.reconnectRetryLabel)
                        OutlinedButton({ serverDialog = true }, content = MainScreenLabels.reconnectServerSettingsLabel)
                        TextButton(SignOutAction(model), content = MainScreenLabels.signOutLabel)
                    }
                    model.verificationEmail != null -> VerifyEmail(model)
                    else -> SignIn(model) { serverDialog = true }
                }
            }
            // The same ServerDialog serves the sign-in screen, the reconnect form and the
            // signed-in settings.
            if (serverDialog) ServerDialog(model) { serverDialog = false }
            // The error alert is skipped only when signed out with needsReconnect, because the
            // reconnect form already prints that error at the top of the screen.
            model.error?.takeIf { !model.needsReconnect || user != null }?.let {
                AlertDialog(DismissErrorRef(model), { TextButton(DismissErrorRefAgain(model), content = MainScreenLabels.okLabel) }, text = { Text(it) })
            }
        }
    }
}

/**
 * Sign-in and sign-up share one form, switched by signUp. Password reset replaces the form
 * entirely.
 */
@Composable
private fun SignIn(model: RepertoireModel, server: () -> Unit) {
    var signUp by rememberSaveable { mutableStateOf(false) }
    var resetting by rememberSaveable { mutableStateOf(false) }
    var name by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    // The password uses plain remember, unlike the other fields, so it is not kept in saved state.
    var password by remember { mutableStateOf("") }
    // The reset screen receives the typed email. Returning its call leaves this composable without
    // drawing the form.
    if (resetting) return ResetPassword(model, email) { resetting = false }
    Form {
        ProvideTextStyle(MaterialTheme.typography.headlineMedium, MainScreenLabels.appTitle)
        if (signUp) Field("Name", name, { name = it })
        Field("Email", email, { email = it }, KeyboardType.Email)
        Field("Password", password, { password = it }, KeyboardType.Password)
        Button({ model.authenticate(signUp, name, email, password) }, Modifier.fillMaxWidth(),
            enabled = !model.busy && email.isNotBlank() && password.isNotEmpty() && (!signUp || name.isNotBlank())) {
            Text(if (signUp) "Create account" else "Sign in")
        }
        TextButton({ signUp = !signUp }) { Text(if (signUp) "I have an account" else "Create an account") }
        // The forgot-password link shows only in sign-in mode.
        if (!signUp) TextButton({ resetting = true }, content = MainScreenLabels.forgotPasswordLabel)
        OutlinedButton(DemoRef(model), Modifier.fillMaxWidth(), enabled = !model.busy, content = MainScreenLabels.tryDemoLabel)
        TextButton(server, content = MainScreenLabels.signInServerSettingsLabel)
    }
}

@Composable
private fun ServerDialog(model: RepertoireModel, close: () -> Unit) {
    // The address starts from model.server, and every edit is trimmed, so no surrounding spaces
    // reach changeServer. Save hands close to changeServer instead of closing at once.
    var address by rememberSaveable { mutableStateOf(model.server) }
    AlertDialog(close, { TextButton({ model.changeServer(address, close) }, enabled = !model.busy, content = MainScreenLabels.saveServerLabel) },
        dismissButton = { TextButton(close, content = MainScreenLabels.cancelServerLabel) },
        title = MainScreenLabels.serverSettingsTitle,
        text = {
            Column {
                Field("Server address", address, { address = it.trim() }, KeyboardType.Uri)
                TextButton({ address = HOSTED_SERVER }, content = MainScreenLabels.useHostedServerLabel)
            }
        })
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SignedIn(model: RepertoireModel, user: Musician, server: () -> Unit) {
    // Pages form a stack over the current tab: an empty stack shows the tab, otherwise the last
    // page. The stack uses plain remember, while tab and adding are saveable.
    val stack = remember { mutableStateListOf<Page>() }
    val open = remember(stack) { PushPageOnStack(stack) }
    val back = remember(stack) { PopPageFromStack(stack) }
    var tab by rememberSaveable { mutableStateOf(Tab.Library) }
    var adding by rememberSaveable { mutableStateOf(false) }
    // The sync loop starts once per model for as long as the signed-in screen stays composed.
    LaunchedEffect(model) { repertoireSyncLoop(model) }
    // Runs without a session too, so invitations from others reach the dialog below.
    LaunchedEffect(model.practice?.id) { repertoireTogetherLoop(model) }
    // A linked profile id opens its page and is then cleared. The effect reruns for null and does
    // nothing, so the same link does not open twice.
    LaunchedEffect(model.linkedProfile) { model.linkedProfile?.let { open(Page.Profile(it)); model.linkedProfile = null } }
    // Reminders refresh whenever the account key or model.revision changes.
    LaunchedEffect(model.accountKey, model.revision) { model.refreshReminders() }
    // System back pops a page only while the stack holds one. With an empty stack, back is left to
    // the system.
    BackHandler(stack.isNotEmpty(), back)
    val page = stack.lastOrNull()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(page?.let(::pageTitle) ?: tab.title) },
                navigationIcon = { if (page != null) IconButton(back, content = MainScreenLabels.backIcon) },
                actions = {
                    if (page == null) when (tab) {
                        // Library and Profile get extra actions only at the root of their tab.
                        // Practice, notifications and settings show on every screen.
                        Tab.Library -> {
                            IconButton({ model.refresh() }, enabled = !model.busy, content = MainScreenLabels.refreshIcon)
                            IconButton({ adding = true }, content = MainScreenLabels.addPieceIcon)
                        }
                        Tab.Profile -> {
                            IconButton({ open(Page.ProfileCode) }, content = MainScreenLabels.profileCodeIcon)
                            IconButton({ open(Page.People) }, content = MainScreenLabels.discoverPeopleIcon)
                        }
                        else -> {}
                    }
                    IconButton({ open(Page.Practice) }, content = MainScreenLabels.startPracticeIcon)
                    IconButton({ open(Page.Notifications) }) {
                        // The badge appears only for a positive unread count.
                        BadgedBox({ if (model.unreadNotifications > 0) Badge { Text("${model.unreadNotifications}") } }, content = MainScreenLabels.notificationsIcon)
                    }
                    IconButton({ open(Page.Settings) }, content = MainScreenLabels.settingsIcon)
                },
            )
        },
        bottomBar = {
            NavigationBar {
                // Choosing a tab clears the whole stack. A tab shows as selected only at its root,
                // never under a pushed page.
                Tab.entries.forEach { entry ->
                    NavigationBarItem(page == null && tab == entry, { stack.clear(); tab = entry },
                        { Icon(entry.icon, null) }, label = { Text(entry.title) })
                }
            }
        },
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            Column(Modifier.fillMaxSize()) {
                // The unavailable notice sits above the content, and the content Box takes the
                // remaining height.
                if (model.serverUnavailable) Column(Modifier.fillMaxWidth().padding(12.dp)) {
                    Text("The server is unavailable right now.", color = MaterialTheme.colorScheme.error)
                    Button(RetryServerRef(model), enabled = !model.busy, content = MainScreenLabels.tryAgainLabel)
                    TextButton(server, content = MainScreenLabels.unavailableServerSettingsLabel)
                }
                Box(Modifier.weight(1f)) {
                    // The when covers every Page, so adding a Page subtype needs a branch here and
                    // a title in pageTitle.
                    when (page) {
                        null -> when (tab) {
                            Tab.Library -> LibraryTab(model, open) { tab = Tab.Search }
                            Tab.Search -> SearchTab(model, open)
                            Tab.Discover -> DiscoverTab(model, open)
                            Tab.Profile -> ProfileTab(model, user, open)
                        }
                        Page.Notifications -> NotificationsScreen(model, open)
                        is Page.Comments -> CommentsScreen(model, page.post, open)
                        Page.Settings -> Settings(model, open, server)
                        Page.Themes -> ThemeSettings(model)
                        Page.Preferences -> PreferencesScreen(model)
                        Page.Referral -> ReferralSettings(model)
                        Page.Manual -> ManualPage()
                        Page.PracticeHistory -> FullPracticeHistory(model, open)
                        is Page.ProfilePieces -> FullProfilePieces(model, page.status, open)
                        Page.ProfileCode -> ProfileCode(user)
                        is Page.Details -> DetailsPage(model, page.piece, open, back)
                        Page.People -> PeoplePage(model, open)
                        is Page.Profile -> PublicProfile(model, page.id, open, back)
                        Page.EditProfile -> EditProfilePage(model, user, back)
                        is Page.Connections -> ConnectionsPage(model, page.musician, page.following, open)
                        Page.Practice -> PracticePage(model, open, back)
                        is Page.Plan -> PlanPage(model, page.piece, page.showTimeline, open, back)
                    }
                }
            }
        }
    }
    // These dialogs come after the Scaffold, so they are drawn over it. The reward dialog stays as
    // long as practiceReward is non-null.
    if (adding) AddPieceDialog(model, open) { adding = false }
    model.practiceReward?.let { PracticeRewardDialog(it, DismissPracticeRewardRef(model)) }
    IncomingPractice(model)
}

/**
 * The title for a pushed page, taken from the page itself for pieces and statuses. With no page,
 * the top bar uses the tab's title instead.
 */
private fun pageTitle(page: Page): String = when (page) {
    Page.People -> "Discover people"
    Page.Notifications -> "Notifications"
    Page.Practice -> "Practice"
    is Page.Profile -> "Profile"
    Page.EditProfile -> "Edit profile"
    is Page.Plan -> "Practice plan"
    is Page.ProfilePieces -> page.status.label
    is Page.Details -> page.piece.title
    Page.PracticeHistory -> "Practice history"
    Page.Settings -> "Settings"
    Page.Themes -> "Themes"
    Page.Preferences -> "Preferences"
    Page.Manual -> "Manual"
    is Page.Connections -> if (page.following) "Following" else "Followers"
    Page.ProfileCode -> "My profile QR code"
    is Page.Comments -> "Comments"
    Page.Referral -> "Invite a friend"
}

@Composable
private fun PracticeRewardDialog(reward: PracticeReward, dismiss: () -> Unit) {
    AlertDialog(dismiss, { TextButton(dismiss) { Text("OK") } }, title = { Text(reward.title) }, text = {
        Column {
            // The XP line is shown only for a positive gain.
            if (reward.gainedXp > 0) Text("+${reward.gainedXp} XP")
            reward.experience?.let { Text("Level ${it.level} · ${it.progress} of ${it.required} XP") }
            if (reward.weeklyPlanCompleted) Text("Today’s practice for your weekly goal is done.")
            // The target counts as reached when heardThrough is at least awardedAt, and a missing
            // heardThrough counts as 0. For example, target bar 16 with bar 20 heard is reached,
            // and with bar 12 heard it is not.
            reward.awardedAt?.let { target -> Text(if ((reward.heardThrough ?: 0) >= target) "You reached today’s target, bar $target." else "Today’s target was bar $target; you reached bar ${reward.heardThrough}.") }
        }
    })
}

/** An invitation to practise together, answered with Accept or Decline. */
@Composable
private fun IncomingPractice(model: RepertoireModel) {
    // Only the first pending invitation is shown. Nothing is drawn when the array is missing or
    // none is pending.
    val invitation = model.together.optJSONArray("received_invitations")?.objects { it }?.firstOrNull { it.string("status") == "pending" } ?: return
    // Accept and decline both answer with the invitation's "id". org.json's optLong gives 0 when
    // that key is missing.
    val peer = invitation.optLong("id")
    // Dismissing the dialog by tapping outside it counts as a decline.
    AlertDialog({ model.respondToPractice(peer, false) },
        { Button({ model.respondToPractice(peer, true) }, enabled = !model.busy, content = MainScreenLabels.acceptLabel) },
        dismissButton = { TextButton({ model.respondToPractice(peer, false) }, enabled = !model.busy, content = MainScreenLabels.declineLabel) },
        title = MainScreenLabels.practiceTogetherTitle,
        text = { Text("${invitation.optString("name")} invited you to practice together.") })
}
