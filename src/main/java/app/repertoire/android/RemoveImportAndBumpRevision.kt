/*
 * Removes the imported score for the practised piece under the account, then increments the
 * revision counter so code that reads it sees a change.
 */
package app.repertoire.android

import androidx.compose.runtime.MutableIntState

internal suspend fun removeImportAndBumpRevision(
    model: RepertoireModel,
    practice: Practice,
    scoreRevision: MutableIntState,
) {
    model.scoreLibrary.removeImport(model.accountKey, practice.pieceId)
    scoreRevision.intValue = scoreRevision.intValue + 1
}
