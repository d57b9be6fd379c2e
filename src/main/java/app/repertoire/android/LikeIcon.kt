/*
 * Shows a filled heart for a liked post and an outlined heart otherwise.
 */
package app.repertoire.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * The content description names the action a tap would perform, so it flips with the liked state.
 */
@Composable
internal fun LikeIcon(post: Post) { Icon(if (post.liked) Icons.Default.Favorite else Icons.Default.FavoriteBorder, if (post.liked) "Unlike activity" else "Like activity") }
