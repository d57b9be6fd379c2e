/*
 * Imports a score from the URI for the practised piece under the model's account, then increments
 * the revision counter and hides the score.
 */
package app.repertoire.android

import android.net.Uri

import androidx.compose.runtime.MutableIntState

internal suspend fun importScoreAndBumpRevision(
    model: RepertoireModel,
    practice: Practice,
    uri: Uri,
    scoreRevision: MutableIntState,
) {
    model.scoreLibrary.import(model.accountKey, practice.pieceId, uri)
    // Writing a new value to this state notifies any code that reads it, even though the imported
    // data itself is not held here.
    scoreRevision.intValue = scoreRevision.intValue + 1
    model.changeScoreVisibility(false)
}
