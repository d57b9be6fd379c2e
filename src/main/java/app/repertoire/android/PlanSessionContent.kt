/*
 * Renders one practice session from a JSON object as a padded column: the date in bold, an action
 * line with bar range and minutes, optional guidance, then each activity with its minutes and
 * instruction.
 */
package app.repertoire.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
internal fun ColumnScope.PlanSessionContent(session: JSONObject) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Text(session.optString("date"), fontWeight = FontWeight.Bold)
        // Any action value not listed here, including a missing one, gets the label Practice.
        val action = when (session.optString("action")) {
            "runThrough" -> "Run through"
            "review" -> "Review"
            "learn" -> "Learn"
            else -> "Practice"
        }
        // optInt gives 0 for absent keys, so a session without end_bar shows a range ending at 0.
        Text("$action bars ${session.optInt("start_bar")}–${session.optInt("end_bar")} · ${session.optInt("minutes")} min")
        (session.string("focus") ?: session.string("instruction"))?.let { Text(it) }
        session.optJSONArray("activities")?.objects { it }?.forEach { activity ->
            Text("${activity.optString("title")} · ${activity.optInt("minutes")} min")
            activity.string("instruction")?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
    }
}
