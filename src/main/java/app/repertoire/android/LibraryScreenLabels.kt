/*
 * Holds fixed Compose content lambdas (button labels, text, icons and one list item) as top-level
 * values, so that screens can pass the same instance into Material slots instead of building a new
 * lambda on each recomposition. The receiver types match the slots that take them: RowScope for
 * button content, LazyItemScope for a lazy-list item, ColumnScope for card content, and no
 * receiver for ListItem and TextField slots. Only practicePlanCard builds on other values here. It
 * needs the three lambdas it uses to be declared above it.
 */
package app.repertoire.android

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Its RowScope receiver lets it be passed straight as a Button's trailing content lambda.
 */
val outlinedButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Search catalogue")
}

val titleComposerCatalogueText: @Composable () -> Unit = {
    Text("Title, composer, or catalogue")
}

/**
 * A null contentDescription makes the icon decorative, so accessibility services skip it. The
 * clear and refresh icons below carry their own descriptions.
 */
val searchIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Search, contentDescription = null)
}

val clearSearchIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Clear, contentDescription = "Clear search")
}

val recommendedSectionItem: @Composable LazyItemScope.() -> Unit = {
    Box(Modifier.padding(16.dp)) { SectionTitle("Recommended for you") }
}

/**
 * The tint is read from MaterialTheme when the lambda runs, so the icon follows the current
 * theme's primary colour.
 */
val musicNoteIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.MusicNote,
        contentDescription = null,
        tint = MaterialTheme.colorScheme.primary,
    )
}

val removeFromRepertoireText: @Composable () -> Unit = {
    Text("Remove from repertoire")
}

/**
 * Top-level properties initialize in file order, so this and the next two must stay above
 * practicePlanCard, or it would capture null slot values.
 */
val practicePlanHeadline: @Composable () -> Unit = {
    Text("Practice plan")
}

val weeklyGoalSupporting: @Composable () -> Unit = {
    Text("Set a weekly or smart goal")
}

val calendarIcon: @Composable () -> Unit = {
    Icon(Icons.Default.CalendarToday, contentDescription = null)
}

// Content of the practice plan ElevatedCard
val practicePlanCard: @Composable ColumnScope.() -> Unit = {
    ListItem(
        headlineContent = practicePlanHeadline,
        supportingContent = weeklyGoalSupporting,
        leadingContent = calendarIcon,
    )
}

val refreshIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Refresh, contentDescription = "Refresh community enjoyment")
}

/**
 * This is a separate instance from the other two Cancel labels, so editing one dialog's text
 * leaves the rest unchanged.
 */
val cancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

val chooseInstrumentText: @Composable () -> Unit = {
    Text("Choose your instrument")
}

val removeTextButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Remove")
}

val cancelRemoveButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

val removePieceQuestionText: @Composable () -> Unit = {
    Text("Remove this piece?")
}

val saveRankingButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Save ranking")
}

val cancelRankingButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

val addPieceButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Add piece")
}

val retryButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Retry")
}
