/*
 * Renders the musician at a list index as a row; clicking the row opens that musician's profile
 * page.
 */
package app.repertoire.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun ConnectionItem(scope: LazyItemScope, index: Int, items: List<Musician>, model: RepertoireModel, open: (Page) -> Unit) {
    val musician = items[index]
    MusicianRow(model, musician, onClick = { open(Page.Profile(musician.id)) })
}
