package app.repertoire.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private val manual = listOf(
    "My Repertoire" to "Your pieces in three lists: Played, Learning and Want to Play. Played pieces are ordered by how you rated and ranked them. Tap a piece for its details; Refresh reloads everything from your server, and + adds a piece that the catalogue lacks.",
    "Search" to "Find pieces by title, composer or catalogue number in the catalogue and in your own lists. With an empty search you get recommendations based on your repertoire and instrument.",
    "Details" to "Choose a status for the piece, rate and rank it when you have played it, remove it, open its practice plan or start practising it.",
    "Practice" to "Start practice runs a timer for one piece with its score, a metronome, a tuner and recorded attempts. Pause whenever you like; Finish saves the session, with a note and an optional recording when you share it. A session you minimise keeps running.",
    "Practice plans" to "Set a weekly goal of practice days, or a smart goal: a deadline and the bars to learn, from which a dated timeline of sessions is made. Approve it to see today's target on the score.",
    "Reminders" to "Settings holds the time of your practice reminders; they come on the days your plans ask for.",
    "Discover" to "Activity from the musicians you follow: like, comment, share, listen to shared practice, or report a post. Musicians practising right now can be encouraged.",
    "Profile" to "Your level, practice statistics and history, followers and following. Edit your profile, photo and banner, share your profile link or QR code, and find other musicians to follow.",
    "Practising together" to "From a musician's profile, invite them to practise a piece with you. Your session waits, and when they accept, your timer starts from that moment; accepting starts no timer of theirs. Until then you can practise solo.",
    "Settings" to "Themes recolour the app. Invite a friend shares your invite code and redeems one. Preferences choose your notifications and what you share, and list blocked musicians. Server changes the address of your server.",
)

@Composable
fun ManualPage() {
    Form {
        manual.forEach { (title, text) ->
            SectionTitle(title)
            Text(text)
        }
    }
}
