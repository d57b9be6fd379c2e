/*
 * Renders one lazy-list entry: invoke casts the item at index to a JSONObject and draws it with
 * PlanSessionContent inside a full-width Card.
 */
package app.repertoire.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.json.JSONObject

class PlanItemContent(
    private val items: List<Any?>
) {
    // One full-width card per practice session in the plan list
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws ClassCastException if the item is not a JSONObject.
        val session = items[index] as JSONObject
        Card(modifier = Modifier.fillMaxWidth()) {
            PlanSessionContent(session)
        }
    }
}
