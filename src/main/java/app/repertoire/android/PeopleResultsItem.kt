/*
 * Draws one musician row of a lazy list as a clickable list item. The index picks the musician,
 * separate composable classes build the headline, supporting, leading and trailing parts, and a
 * tap on the row opens that musician.
 */
package app.repertoire.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class PeopleResultsItem(
    private val items: List<Musician>,
    private val open: (Musician) -> Unit,
    private val model: RepertoireModel,
    private val peopleState: MutableState<List<Musician>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or the list lookup throws.
        val person = items[index]
        // Keyed on open and person, so the click handler keeps the same instance across
        // recompositions until either value changes.
        val openAction = remember(open, person) { PeopleResultsOpenAction(open, person) }
        // The trailing part is called directly: passed as a value, its composable invoke has no Function2 bridge at run time.
        ListItem(
            headlineContent = PeopleResultsHeadline(person),
            modifier = Modifier.clickable(onClick = openAction),
            supportingContent = PeopleResultsSupporting(person),
            leadingContent = PeopleResultsLeading(model, person),
            trailingContent = { PeopleResultsTrailing(model, person, peopleState)() },
        )
    }
}
