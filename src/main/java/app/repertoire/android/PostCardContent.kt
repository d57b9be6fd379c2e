/*
 * Lays out the body of a feed post card inside an existing column: the author row, a tappable
 * title row with score, partners, note, optional audio player and an action bar. Each click
 * handler is wrapped in remember keyed on its inputs, so the same lambda is reused across
 * recompositions until the post or a passed-in dependency changes. The like action receives the
 * feed state and the report action receives the report state.
 */
package app.repertoire.android

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.PostCardContent(model: RepertoireModel, post: Post, open: (Page) -> Unit, user: Musician, context: Context, report: MutableState<Long?>, feed: MutableState<List<Post>?>) {
    // Practice time wins when seconds is set, giving "Practiced for " plus duration(seconds);
    // otherwise the status action text is used, which may be null.
    MusicianRow(model, post.user, post.seconds?.let { "Practiced for ${duration(it)}" } ?: post.status?.action,
        remember(open, post) { PostAuthorAction(open, post) })
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = remember(open, post) { PostDetailsAction(open, post) })
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(post.piece.title, fontWeight = FontWeight.SemiBold)
            Text(post.piece.subtitle, style = MaterialTheme.typography.bodySmall)
        }
        // A score is drawn with a flag that is true for any nonzero theme; without a score only
        // Played posts show a lock, and other statuses show nothing.
        if (post.score != null) Score(post.score, model.theme != 0)
        else if (post.status == Status.Played) Icon(Icons.Default.Lock, "Score locked")
    }
    if (post.partners.isNotEmpty())
        Text("With " + post.partners.joinToString(),
            Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.bodySmall)
    post.note?.run { Text(this, Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) }
    // Only media strings starting with audio/ add a player.
    post.media?.takeIf { it.startsWith("audio/") }?.let { PostAudio(model, post) }
    Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        // Like and report buttons appear only on other users' posts, while the counts always show.
        if (user.id != post.user.id)
            IconButton(remember(model, post) { LikeAction(model, post, feed) }, enabled = !model.busy) {
                LikeIcon(post)
            }
        Text(post.likes.toString())
        IconButton(remember(open, post) { OpenCommentsAction(open, post) }, content = SocialScreensComposables.commentsIcon)
        Text(post.comments.toString())
        IconButton(remember(context, post, model) { ShareAction(context, post, model) }, content = SocialScreensComposables.shareActivityIcon)
        if (user.id != post.user.id)
            IconButton(remember(report, post) { ReportAction(post, report) }, content = SocialScreensComposables.reportActivityIcon)
    }
}
