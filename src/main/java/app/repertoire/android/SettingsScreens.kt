/*
 * Compose screens for the settings area: a main list, a theme picker and a referral page, all
 * driven by a shared RepertoireModel. Settings reads model state, sends navigation through the
 * open and server callbacks, and keeps its two confirmation dialogs in local saveable flags.
 * ThemeSettings stores the picked index in the model and then calls applyAccent with the model's
 * ui values. ReferralSettings loads the referral status and the user's own invite code through
 * remote, each with its own reload. Redeeming a code posts it inside model.perform and then
 * reloads the status.
 */
package app.repertoire.android

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.CloudQueue
import androidx.compose.material.icons.outlined.ColorLens
import androidx.compose.material.icons.outlined.DateRange
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import java.text.DateFormat
import java.util.Date
import org.json.JSONObject

@Composable
fun Settings(model: RepertoireModel, open: (Page) -> Unit, server: () -> Unit) {
    // rememberSaveable keeps an open dialog open across configuration changes.
    var signOutDialog by rememberSaveable { mutableStateOf(false) }
    var deleteDialog by rememberSaveable { mutableStateOf(false) }
    val accountKey = model.accountKey
    // Keyed on accountKey so that switching accounts rebuilds this state from the new account's
    // stored minute instead of keeping the old one.
    val reminderTime = remember(accountKey) {
        mutableIntStateOf(model.reminders.time(model.accountKey))
    }
    Form {
        ListItem(headlineContent = { Text("Themes") }, modifier = Modifier.clickable { open(Page.Themes) },
            supportingContent = { Text(themes[model.theme].label) }, leadingContent = { Icon(Icons.Outlined.ColorLens, null) })
        ListItem(headlineContent = { Text("Invite a friend") }, modifier = Modifier.clickable { open(Page.Referral) },
            leadingContent = { Icon(Icons.Outlined.Group, null) })
        ListItem(headlineContent = { Text("Preferences") }, modifier = Modifier.clickable { open(Page.Preferences) }, leadingContent = { Icon(Icons.Outlined.DateRange, null) })
        // The local state changes first so the row shows the new minute at once. The minute is
        // then stored per account, and only after that are reminders rescheduled.
        ReminderTime("Weekly practice reminder", reminderTime.intValue, { minute ->
            reminderTime.intValue = minute
            model.reminders.setTime(model.accountKey, minute)
            model.rescheduleReminders()
        })
        // Days are 1-based with Sunday as 1, so list index 0 matches day 1. For planned days {2,
        // 4} the text is "Monday, Wednesday". Numbers outside 1..7 are ignored, and no text is
        // shown when no days are planned.
        val plannedDays = model.weeklyPlans.flatMap { it.days }.toSet()
        if (plannedDays.isNotEmpty()) Text(listOf("Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday").filterIndexed { index, _ -> index + 1 in plannedDays }.joinToString(), style = MaterialTheme.typography.bodySmall)
        ListItem(headlineContent = { Text("Server") }, modifier = Modifier.clickable(onClick = server), supportingContent = { Text(model.server) }, leadingContent = { Icon(Icons.Outlined.CloudQueue, null) })
        ListItem(headlineContent = { Text("Manual") }, modifier = Modifier.clickable { open(Page.Manual) }, leadingContent = { Icon(Icons.AutoMirrored.Outlined.MenuBook, null) })
        HorizontalDivider()
        // Both account actions are disabled while model.busy is set.
        TextButton(onClick = { signOutDialog = true }, enabled = !model.busy) { Text("Sign out") }
        TextButton(onClick = { deleteDialog = true }, enabled = !model.busy) { Text("Delete Account", color = MaterialTheme.colorScheme.error) }
    }
    // Each confirm button clears its flag before calling the model, so the dialog closes whatever
    // the call does.
    if (signOutDialog) AlertDialog(onDismissRequest = { signOutDialog = false }, confirmButton = { TextButton(onClick = { signOutDialog = false; model.signOut() }) { Text("Sign out") } }, dismissButton = { TextButton(onClick = { signOutDialog = false }) { Text("Cancel") } }, title = { Text("You can sign back in with your email and password.") })
    if (deleteDialog) AlertDialog(onDismissRequest = { deleteDialog = false }, confirmButton = { TextButton(onClick = { deleteDialog = false; model.deleteAccount() }) { Text("Delete", color = MaterialTheme.colorScheme.error) } }, dismissButton = { TextButton(onClick = { deleteDialog = false }) { Text("Cancel") } }, title = { Text("Delete account?") }, text = { Text("Your data will be permanently deleted. It cannot be restored.") })
}
/**
 * Theme labels serve as LazyColumn keys and must be unique. The check mark follows
 * model.ui.accent, not model.theme. A click stores the index, then reapplies the accent with the
 * current dark and theme values.
 */
@Composable fun ThemeSettings(model: RepertoireModel) { LazyColumn(Modifier.fillMaxSize()) { itemsIndexed(themes, key = { _, theme -> theme.label }) { index, theme -> ListItem(headlineContent = { Text(theme.label) }, modifier = Modifier.clickable { model.selectTheme(index); applyAccent(model.ui, index, model.ui.dark, model.ui.theme) }, leadingContent = { Icon(Icons.Outlined.ColorLens, null, tint = Color(theme.argb)) }, trailingContent = if (index == model.ui.accent) ({ Icon(Icons.Outlined.CheckCircle, null, tint = Color(theme.argb)) }) else null) } } }
@Composable fun ReferralSettings(model: RepertoireModel) {
    val context = LocalContext.current
    // Starts from model.inviteCode and then holds the user's edits.
    var code by rememberSaveable { mutableStateOf(model.inviteCode) }
    // Each remote call yields a result holding a value or an error, plus a function that reloads
    // it.
    val (referrals, reloadReferrals) = remote(Unit) { model.api.obj("referrals") }
    val (invite, reloadInvite) = remote(Unit) { model.api.obj("invites").getString("code") }
    val referral = referrals.value
    Form {
        val inviteCode = invite.value
        if (inviteCode != null) { Text("Your invite code", style = MaterialTheme.typography.titleMedium); Text(inviteCode); OutlinedButton(onClick = { shareText(context, "Join me on Repertoire! Use invite code $inviteCode. repertoire://invite?code=$inviteCode") }) { Icon(Icons.Outlined.Share, null); Text("Share invite") }; HorizontalDivider() } else RemoteStatus(invite.error, reloadInvite)
        // Null referral data shows status and retry. Otherwise eligible accounts get the redeem
        // form, and all others get a message chosen by the redeemed flag.
        if (referral == null) RemoteStatus(referrals.error, reloadReferrals)
        else if (referral.optBoolean("eligible")) {
            Text("Enter a musician’s invite code to credit their invitation.")
            // The deadline is in seconds and Date needs milliseconds. For example, 1,700,000,000
            // becomes 1,700,000,000,000. The line is left out when there is no number.
            referral.number("deadline")?.let { Text("Available until ${DateFormat.getDateInstance().format(Date((it * 1000).toLong()))}.") }
            // The code is trimmed before it is sent. The field is cleared and the status reloaded
            // only if the POST returns without throwing, and the reload moves an account out of
            // the eligible branch once the server reports it as redeemed.
            Field("Invite code", code, { code = it }); Button(onClick = { model.perform { model.api.obj("referrals", "POST", JSONObject().put("code", code.trim())); code = ""; reloadReferrals() } }, enabled = !model.busy && code.isNotBlank()) { Text("Redeem") }
        } else Text(if (referral.optBoolean("redeemed")) "You’ve already redeemed a referral code." else "Referral codes can be redeemed within 14 days of creating an account.")
    }
}
