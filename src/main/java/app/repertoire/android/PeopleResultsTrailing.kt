/*
 * Draws the outlined button at the end of a musician row. Its click handler is remembered per
 * model and person, and the button is disabled while model.busy is true.
 */
package app.repertoire.android

import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class PeopleResultsTrailing(
    private val model: RepertoireModel,
    private val person: Musician,
    private val peopleState: MutableState<List<Musician>>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // peopleState is captured only when the handler is first built, because it is not one of
        // the remember keys.
        val follow = remember(model, person) { PeopleResultsTrailingClick(model, person, peopleState) }

        OutlinedButton(follow, enabled = !model.busy, content = PeopleResultsButtonLabel(person))
    }
}
