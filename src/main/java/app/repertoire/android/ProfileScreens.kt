/*
 * The own Profile tab, public profiles, people search, a musician's followers and following, and
 * editing the profile with its photo and banner.
 */
package app.repertoire.android

import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/** People search pages; a shorter page is the last one. */
private const val PEOPLE_PAGE = 20

/** The banner faintly behind the header at the musician's own opacity; the counts open their connections. */
@Composable
private fun ProfileHeader(model: RepertoireModel, musician: Musician, open: (Page) -> Unit) {
    // The banner is fetched again whenever the musician's id or banner value changes. runCatching
    // turns a failed download into null, so the header then shows with no image instead of an
    // error.
    val banner by produceState<ByteArray?>(null, musician.id, musician.banner) {
        value = runCatching { model.api.banner(musician) }.getOrNull()
    }
    // Decoding is remembered per byte array, so recomposition does not decode the bytes again.
    // BitmapFactory returns null for bytes it cannot read, which also leaves the header without an
    // image.
    val bitmap = remember(banner) { banner?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() } }
    Box(Modifier.fillMaxWidth()) {
        // matchParentSize gives the image the Box's size, and that size comes from the Column, so
        // the banner never makes the header taller. Crop fills the area, and the musician's stored
        // opacity is used directly as the alpha.
        bitmap?.let { Image(it, null, Modifier.matchParentSize(), contentScale = ContentScale.Crop, alpha = musician.bannerOpacity.toFloat()) }
        Column(Modifier.padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Avatar(model, musician, 72)
            SectionTitle(musician.name)
            // PeopleResultsSupporting(musician) yields a composable, which the trailing () calls
            // at once in this place.
            PeopleResultsSupporting(musician)()
            if (musician.bio.isNotBlank()) Text(musician.bio)
            musician.experience?.let { xp ->
                Text("Level ${xp.level} · ${xp.progress} of ${xp.required} XP", style = MaterialTheme.typography.bodySmall)
                // The bar fills to progress divided by required. For example, 30 of 120 XP fills a
                // quarter of it.
                LinearProgressIndicator({ xp.progress.toFloat() / xp.required }, Modifier.fillMaxWidth())
            }
            Row {
                // The flag in Page.Connections chooses the list: false gives followers and true
                // gives following, the same flag that ConnectionsPage uses to pick its request
                // path.
                TextButton({ open(Page.Connections(musician, false)) }) { Text("${musician.followerCount} followers") }
                TextButton({ open(Page.Connections(musician, true)) }) { Text("${musician.followingCount} following") }
            }
        }
    }
}

/**
 * The signed-in musician's own tab shows the shared header, then edit, share and QR actions, then
 * one row per Status counting saved pieces, then practice stats and the five latest practice
 * sessions.
 */
@Composable
fun ProfileTab(model: RepertoireModel, user: Musician, open: (Page) -> Unit) {
    val context = LocalContext.current
    // Recent practice is requested with limit 5 and keyed on model.revision. Until it arrives, or
    // if it fails, RemoteStatus shows the error together with the retry callback.
    val (recent, retry) = remote(model.revision) { History(model.api.obj("practice/history", query = mapOf("limit" to "5"))) }
    Form {
        ProfileHeader(model, user, open)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button({ open(Page.EditProfile) }, content = SocialScreensComposables.editProfileLabel)
            OutlinedButton({ shareText(context, "repertoire://profile/${user.id}") }, content = shareProfileLinkButton)
        }
        TextButton({ open(Page.ProfileCode) }) { Text("My profile QR code") }
        // The counts come from model.saved on the device, with one pass per status and no request.
        // They therefore follow the saved list as soon as it changes.
        Status.entries.forEach { status ->
            ListItem(headlineContent = { Text(status.label) }, Modifier.clickable { open(Page.ProfilePieces(status)) },
                trailingContent = { Text("${model.saved.count { it.status == status }}") })
        }
        PracticeStats(model, open)
        SectionTitle("Recent practice")
        recent.value?.let { PracticeHistory(it, open, false) } ?: RemoteStatus(recent.error, retry)
        TextButton({ open(Page.PracticeHistory) }, content = SocialScreensComposables.seeAllPracticeLabel)
    }
}

/**
 * The text fields and the public switch are edited locally and sent together only by Save. The
 * photo, the banner image and the banner opacity are each sent on their own as soon as they are
 * chosen.
 */
@Composable
fun EditProfilePage(model: RepertoireModel, user: Musician, back: () -> Unit) {
    // rememberSaveable keeps unsaved edits across recreation. Each field is seeded from user only
    // when it is first created, so a later change to user does not overwrite text being typed.
    var name by rememberSaveable { mutableStateOf(user.name) }
    var instrument by rememberSaveable { mutableStateOf(user.instrument) }
    var bio by rememberSaveable { mutableStateOf(user.bio) }
    var region by rememberSaveable { mutableStateOf(user.region) }
    var isPublic by rememberSaveable { mutableStateOf(user.public) }
    // Follows the saved opacity until the slider is moved; the server's answer resets it.
    var opacity by remember(user.bannerOpacity) { mutableFloatStateOf(user.bannerOpacity.toFloat()) }
    // GetContent hands back null when the picker is cancelled, and then nothing is uploaded.
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let { model.uploadAvatar(it) } }
    // A newly picked banner is sent with the slider's current opacity, so it keeps whatever
    // opacity was set before the image was chosen.
    val bannerPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let { model.updateBanner(it, opacity) } }
    Form {
        Avatar(model, user, 72)
        OutlinedButton({ avatarPicker.launch("image/*") }, enabled = !model.busy, content = SocialScreensComposables.changeProfilePhotoLabel)
        Field("Name", name, { name = it })
        Field("Instrument", instrument, { instrument = it })
        Field("Bio", bio, { bio = it }, wide = true)
        Field("Region", region, { region = it })
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Public profile", Modifier.weight(1f))
            Switch(isPublic, { isPublic = it })
        }
        // Save needs a non-blank name and no operation in progress. back is handed to editProfile
        // rather than called here.
        Button({ model.editProfile(name, instrument, bio, isPublic, region, back) }, enabled = !model.busy && name.isNotBlank(),
            content = SocialScreensComposables.saveProfileLabel)
        HorizontalDivider()
        SectionTitle("Banner")
        OutlinedButton({ bannerPicker.launch("image/*") }, enabled = !model.busy) { Text("Choose banner image") }
        // The opacity slider and the remove button appear only when the musician already has a
        // banner.
        if (user.banner != null) {
            Text("Banner opacity")
            // The range is limited to 0.10–0.35. Dragging changes only local state, and
            // updateBanner is called once, with no image, when the drag ends.
            Slider(opacity, { opacity = it }, enabled = !model.busy, valueRange = 0.10f..0.35f,
                onValueChangeFinished = { model.updateBanner(null, opacity) })
            TextButton({ model.updateBanner(null, opacity, remove = true) }, enabled = !model.busy, content = SocialScreensComposables.removeBannerLabel)
        }
    }
}

/**
 * One page of people search. The query is trimmed before it is sent, limit is always PEOPLE_PAGE,
 * and offset is the number of results already held, so the second request uses offset 20.
 */
private suspend fun findPeople(model: RepertoireModel, query: String, offset: Int) = model.api.list(
    "users", query = mapOf("q" to query.trim(), "limit" to "$PEOPLE_PAGE", "offset" to "$offset"), convert = ::Musician)

@Composable
fun PeoplePage(model: RepertoireModel, open: (Page) -> Unit) {
    var query by rememberSaveable { mutableStateOf("") }
    // Each keystroke restarts the load, so the pause lets a name be finished before it is searched.
    val (found, retry) = remote(query) { delay(300); findPeople(model, query, 0) }
    // people is recreated each time a new first page arrives. Pages added by Load more are
    // therefore dropped when the query changes.
    val people = remember(found.value) { mutableStateOf(found.value.orEmpty()) }
    // Only a full first page suggests there is more. For example, 20 results shows Load more and
    // 13 do not. When the total is an exact multiple of 20, one more press returns a short page
    // that hides the button.
    var more by remember(found.value) { mutableStateOf(found.value?.size == PEOPLE_PAGE) }
    // The lambda is remembered per open, so the rows receive the same callback across
    // recompositions.
    val openPerson = remember(open) { { person: Musician -> open(Page.Profile(person.id)) } }
    Column(Modifier.fillMaxSize()) {
        Box(Modifier.padding(16.dp)) { Field("Search musicians by name", query, { query = it }) }
        LazyColumn(Modifier.weight(1f)) {
            val list = people.value
            // A null first page means it is still loading or has failed. The list is empty in that
            // state too, so the no-musicians text appears only after a successful empty answer.
            if (found.value == null) item { Box(Modifier.padding(16.dp)) { RemoteStatus(found.error, retry) } }
            else if (list.isEmpty()) item(content = SocialScreensComposables.noMusiciansText)
            val row = PeopleResultsItem(list, openPerson, model, people)
            items(list.size, PeopleResultsKeys(musicianIdSelector, list), PeopleResultsContentTypes(PeopleResultsNullKey, list)) { row(this, it) }
            if (more) item {
                TextButton({
                    model.perform {
                        // The offset is the number of musicians held after duplicates were
                        // removed. So after 20 shown, the next request asks from 20.
                        val next = findPeople(model, query, people.value.size)
                        // Following reorders the suggestions, so a later page may repeat a shown musician.
                        people.value = (people.value + next).distinctBy(Musician::id)
                        // The same full-page rule as the first page decides whether the button
                        // stays.
                        more = next.size == PEOPLE_PAGE
                    }
                }, Modifier.padding(horizontal = 8.dp), enabled = !model.busy, content = SocialScreensComposables.loadMoreLabel)
            }
        }
    }
}

@Composable
fun ConnectionsPage(model: RepertoireModel, musician: Musician, following: Boolean, open: (Page) -> Unit) {
    // The list reloads when the musician, the direction or model.revision changes.
    val (found, retry) = remote(musician.id, following, model.revision) {
        model.api.list("users/${musician.id}/${if (following) "following" else "followers"}", convert = ::Musician)
    }
    // Until the list loads, or if it fails, the page is only the status and retry. Returning that
    // Column ends this composable early.
    val list = found.value ?: return Column(Modifier.padding(16.dp)) { RemoteStatus(found.error, retry) }
    LazyColumn(Modifier.fillMaxSize()) {
        if (list.isEmpty()) item(content = SocialScreensComposables.noMusiciansText)
        items(list.size, PeopleResultsKeys(musicianIdSelector, list)) { ConnectionItem(this, it, list, model, open) }
    }
}

/**
 * Shows another musician's public profile from one request: the header, the actions, their pieces
 * and their posts. Block, report and practice-together dialogs are drawn after the list.
 */
@Composable
fun PublicProfile(model: RepertoireModel, id: Long, open: (Page) -> Unit, back: () -> Unit) {
    // Nothing is drawn while no one is signed in.
    val viewer = model.user ?: return
    val context = LocalContext.current
    // The profile is loaded once per id. Pieces and posts are read from the same JSON object
    // below.
    val (profile, retry) = remote(id) { model.api.obj("users/$id") }
    val data = profile.value ?: return Column(Modifier.padding(16.dp)) { RemoteStatus(profile.error, retry) }
    // Follow answers with the musician's new counts, which replace the loaded ones.
    val musician = remember(data) { mutableStateOf(Musician(data)) }
    // getJSONArray throws when the key is absent, so this code expects every response to carry
    // both "pieces" and "posts".
    val pieces = remember(data) { data.getJSONArray("pieces").objects(::Piece) }
    // The feed is held in state and passed to each PostCardContent, together with reportedPost.
    val feed = remember(data) { mutableStateOf<List<Post>?>(data.getJSONArray("posts").objects(::Post)) }
    // reportedPost holds the id of a post chosen for reporting. While it is non-null, the activity
    // report dialog further down stays open.
    val reportedPost = remember { mutableStateOf<Long?>(null) }
    val blocking = remember { mutableStateOf(false) }
    var reporting by remember { mutableStateOf(false) }
    var choosing by remember { mutableStateOf(false) }
    val person = musician.value
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 8.dp)) {
        item {
            Column(Modifier.padding(horizontal = 16.dp)) {
                ProfileHeader(model, person, open)
                // Comparing the profile id with viewer.id hides follow, practice, block and report
                // on one's own profile.
                if (id != viewer.id) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // follow's callback swaps in the returned musician, so the header counts
                        // and the button label update without reloading the page.
                        Button({ model.follow(person) { musician.value = it } }, enabled = !model.busy, content = PeopleResultsButtonLabel(person))
                        OutlinedButton({ choosing = true }, enabled = !model.busy, content = SocialScreensComposables.practiceTogetherLabel)
                    }
                    Row {
                        TextButton({ blocking.value = true }, content = SocialScreensComposables.blockLabel)
                        TextButton({ reporting = true }, content = SocialScreensComposables.reportLabel)
                    }
                }
                if (pieces.isNotEmpty()) SectionTitle("Repertoire")
            }
        }
        val row = PublicProfileItem(pieces, open)
        items(pieces.size, PublicProfileKeys(PublicProfilePieceId(), pieces), PublicProfileContentTypes(PublicProfileNullKey, pieces)) { row(this, it) }
        val posts = feed.value.orEmpty()
        if (posts.isNotEmpty()) item { Box(Modifier.padding(16.dp)) { SectionTitle("Activity") } }
        items(posts.size) { Column { PostCardContent(model, posts[it], open, viewer, context, reportedPost, feed) } }
    }
    if (blocking.value) AlertDialog({ blocking.value = false },
        { TextButton({ model.perform { blockUser(model, id, blocking); back() } }, enabled = !model.busy, content = SocialScreensComposables.blockConfirmLabel) },
        dismissButton = { TextButton({ blocking.value = false }, content = SocialScreensComposables.cancelBlockLabel) },
        title = { Text("Block ${person.name}?") },
        text = { Text("You’ll stop following each other and won’t see each other’s activity.") })
    // Reports on the musician are sent with kind "user" and the profile id, while reports on a
    // post use "activity" and the post id.
    if (reporting) ReportDialog(model, "user", id) { reporting = false }
    reportedPost.value?.let { post -> ReportDialog(model, "activity", post) { reportedPost.value = null } }
    if (choosing) AlertDialog({ choosing = false }, { TextButton({ choosing = false }, content = SocialScreensComposables.cancelPracticeLabel) },
        title = SocialScreensComposables.choosePieceText,
        text = {
            LazyColumn {
                if (model.saved.isEmpty()) item(content = SocialScreensComposables.addPieceFirstText)
                items(model.saved, key = Piece::id) { piece ->
                    PieceRow(piece, piece.status?.label) {
                        // Picking a saved piece closes the dialog, starts practice with this
                        // musician's id as partner, and then opens the Practice page.
                        choosing = false
                        model.startPractice(piece, partnerId = id)
                        open(Page.Practice)
                    }
                }
            }
        })
}
