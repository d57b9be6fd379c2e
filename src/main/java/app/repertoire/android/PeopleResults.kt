/*
 * The parts of a people search row: open the musician, their name, instrument and region, their
 * avatar, and Follow or Unfollow, which updates the row in the shown list.
 */
package app.repertoire.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PeopleResultsOpenAction(private val open: (Musician) -> Unit, private val person: Musician) : () -> Unit {
    override fun invoke() { open(person) }
}

internal fun PeopleResultsHeadline(person: Musician): @Composable () -> Unit = { Text(person.name) }

internal fun PeopleResultsSupporting(person: Musician): @Composable () -> Unit =
    { Text(listOf(person.instrument, person.region).filter(String::isNotBlank).joinToString(" · ")) }

internal fun PeopleResultsLeading(model: RepertoireModel, person: Musician): @Composable () -> Unit = { Avatar(model, person) }

internal class PeopleResultsTrailingClick(
    private val model: RepertoireModel,
    private val person: Musician,
    private val peopleState: MutableState<List<Musician>>,
) : () -> Unit {
    override fun invoke() {
        model.follow(person) { updated -> peopleState.value = peopleState.value.map { if (it.id == updated.id) updated else it } }
    }
}

internal fun PeopleResultsButtonLabel(person: Musician): @Composable RowScope.() -> Unit =
    { Text(if (person.following) "Unfollow" else "Follow") }
