/*
 * Holds fixed pieces of UI for the practice-plan screens as ready-made composable lambdas, each
 * built once when the object is first used and then shared by every caller. Each entry pairs a
 * number with a false flag and a body that draws one Icon or one Text from constant values,
 * capturing no outside state, so it draws the same thing every time. Entries that take a RowScope
 * fit content slots that hand the lambda a row receiver, such as button content; the rest fit
 * slots that expect a plain composable.
 */
package app.repertoire.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

@Suppress("ktlint:standard:function-naming", "MemberVisibilityCanBePrivate")
object PlanLabels {
    /**
     * Carries a spoken description so accessibility services can announce this icon-only control;
     * moreDaysIcon below follows the same pattern with the Add icon.
     */
    internal val fewerDaysIcon = composableLambdaInstance(
        -2048990866,
        false,
    ) @Composable {
        Icon(
            Icons.Default.Remove,
            contentDescription = "Fewer days",
        )
    }

    internal val moreDaysIcon = composableLambdaInstance(
        1445842263,
        false,
    ) @Composable {
        Icon(
            Icons.Default.Add,
            contentDescription = "More days",
        )
    }

    /**
     * The RowScope receiver arrives as an ignored parameter: Text needs no row features, but the
     * lambda's type must still match the slot it is passed to.
     */
    internal val saveWeeklyGoalLabel = composableLambdaInstance(
        1237489472,
        false,
    ) @Composable { _: RowScope ->
        Text("Save weekly goal")
    }

    internal val backToPlanLabel = composableLambdaInstance(
        -580127725,
        false,
    ) @Composable { _: RowScope ->
        Text("Back to practice plan")
    }

    internal val replaceLabel = composableLambdaInstance(
        -1935621381,
        false,
    ) @Composable { _: RowScope ->
        Text("Replace")
    }

    internal val cancelReplaceLabel = composableLambdaInstance(
        -1549758979,
        false,
    ) @Composable { _: RowScope ->
        Text("Cancel")
    }

    /**
     * Scope-free lambdas like this title and replaceSmartGoalText below match slots that supply no
     * receiver; together they phrase a question about replacing the smart goal.
     */
    internal val replaceSmartGoalTitle = composableLambdaInstance(
        -1111738878,
        false,
    ) @Composable {
        Text("Replace your smart goal?")
    }

    internal val replaceSmartGoalText = composableLambdaInstance(
        -918807677,
        false,
    ) @Composable {
        Text("Your weekly goal will take the place of the smart timeline.")
    }

    internal val approvePlanLabel = composableLambdaInstance(
        1290755026,
        false,
    ) @Composable { _: RowScope ->
        Text("Approve practice plan")
    }

    internal val adjustGoalLabel = composableLambdaInstance(
        227305504,
        false,
    ) @Composable { _: RowScope ->
        Text("Adjust goal")
    }

    internal val backToOverviewLabel = composableLambdaInstance(
        -1722140535,
        false,
    ) @Composable { _: RowScope ->
        Text("Back to practice plan")
    }

    internal val setWeeklyGoalHeadline = composableLambdaInstance(
        1772391979,
        false,
    ) @Composable {
        Text("Set a weekly goal")
    }

    /**
     * A null content description marks the icon as decorative, so accessibility services skip it;
     * smartGoalIcon below does the same.
     */
    internal val weeklyGoalIcon = composableLambdaInstance(
        -1522170201,
        false,
    ) @Composable {
        Icon(
            Icons.Default.CalendarToday,
            contentDescription = null
        )
    }

    internal val smartGoalIcon = composableLambdaInstance(
        -2029858544,
        false,
    ) @Composable {
        Icon(
            Icons.Default.AutoAwesome,
            contentDescription = null
        )
    }

    /**
     * The escaped character is a typographic apostrophe, so the curly glyph is shown rather than a
     * straight quote.
     */
    internal val ownPaceLabel = composableLambdaInstance(
        -1949200278,
        false,
    ) @Composable { _: RowScope ->
        Text("I\u2019ll practice at my own pace")
    }

    internal val removePlanLabel = composableLambdaInstance(
        2063829107,
        false,
    ) @Composable { _: RowScope ->
        Text("Remove plan")
    }

    internal val keepPlanLabel = composableLambdaInstance(
        2133476981,
        false,
    ) @Composable { _: RowScope ->
        Text("Keep plan")
    }

    /**
     * Unlike replaceSmartGoalTitle, this title has no matching body text among these entries.
     */
    internal val removePlanTitle = composableLambdaInstance(
        -1247408646,
        false,
    ) @Composable {
        Text("Remove your practice plan?")
    }

    /**
     * Like the other labels, this takes an ignored RowScope so it can fill a slot that supplies a
     * row receiver.
     */
    internal val backLabel = composableLambdaInstance(
        -1174686403,
        false,
    ) @Composable { _: RowScope ->
        Text("Back")
    }
}
