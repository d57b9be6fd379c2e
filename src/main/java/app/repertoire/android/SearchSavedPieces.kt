/*
 * Searches the model's saved pieces, using the query state's current text.
 */
package app.repertoire.android

import androidx.compose.runtime.MutableState

internal suspend fun RepertoireModel.searchSavedPieces(query: MutableState<String>): List<Piece> = search(saved, query.value)
