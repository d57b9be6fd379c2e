/*
 * Holds the practice screen's fixed text and icon content as composable lambda values. Each value
 * is created once, when the object is first initialized, instead of as a new lambda on every
 * recomposition. Values with a RowScope receiver fit button-style content slots, the single
 * LazyItemScope value fits a lazy list item, and values without a receiver fit title, text and
 * icon slots. None of them reads state or parameters, so each one always renders the same output.
 */
package app.repertoire.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Static composable content slots (labels, titles and icons) used by the practice screen. */
internal object PracticeScreenLambdas {
    /**
     * This is the only entry with a LazyItemScope receiver, so it can be emitted as an item inside
     * a lazy list. The 16 dp padding keeps the hint away from the list edges.
     */
    val emptyRepertoireHint: @Composable LazyItemScope.() -> Unit = {
        Text("Add a piece to your repertoire first.", modifier = Modifier.padding(16.dp))
    }

    /**
     * The RowScope receiver matches the content parameter of Material 3 buttons, which lay out
     * their children in a Row.
     */
    val cancelButtonLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }

    val chooseInstrumentTitle: @Composable () -> Unit = { Text("Choose your instrument") }

    /**
     * contentDescription is the text that accessibility services such as screen readers announce,
     * and every icon here sets one.
     */
    val minimizeIcon: @Composable () -> Unit = { Icon(Icons.Default.ExpandMore, contentDescription = "Minimize") }

    /**
     * This shows the same text as finishButtonLabel but is a separate value, so rewording one
     * leaves the other unchanged.
     */
    val finishTextButtonLabel: @Composable RowScope.() -> Unit = { Text("Finish") }

    val practiceOptionsIcon: @Composable () -> Unit = {
        Icon(Icons.Default.MoreVert, contentDescription = "Practice options")
    }

    val retryScoreLabel: @Composable RowScope.() -> Unit = { Text("Retry score") }

    val importMusicXmlButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Import MusicXML")
    }

    val practiceWithoutSheetMusicLabel: @Composable RowScope.() -> Unit = {
        Text("Practice without sheet music")
    }

    val showSheetMusicLabel: @Composable RowScope.() -> Unit = { Text("Show sheet music") }

    val practiceSoloLabel: @Composable RowScope.() -> Unit = { Text("Practice solo") }

    val metronomeIcon: @Composable () -> Unit = { Icon(Icons.Default.Speed, contentDescription = "Metronome") }

    val tunerIcon: @Composable () -> Unit = { Icon(Icons.Default.GraphicEq, contentDescription = "Tuner") }

    val practiceAttemptsIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Headphones, contentDescription = "Practice attempts")
    }

    val finishButtonLabel: @Composable RowScope.() -> Unit = { Text("Finish") }

    val keepPracticingLabel: @Composable RowScope.() -> Unit = { Text("Keep practicing") }

    val minimizeTextButtonLabel: @Composable RowScope.() -> Unit = { Text("Minimize") }

    val finishPracticeTitle: @Composable () -> Unit = { Text("Finish practice") }

    val discardLabel: @Composable RowScope.() -> Unit = { Text("Discard") }

    val keepSessionLabel: @Composable RowScope.() -> Unit = { Text("Keep session") }

    val discardSessionQuestion: @Composable () -> Unit = { Text("Discard this practice session?") }

    /**
     * doneLabel, doneLabel2, metronomeDoneLabel, tunerDoneLabel and attemptsDoneLabel all show
     * "Done" but are independent lambdas. Changing one slot's wording means editing only that val.
     */
    val doneLabel: @Composable RowScope.() -> Unit = { Text("Done") }

    val practiceOptionsTitle: @Composable () -> Unit = { Text("Practice options") }

    /**
     * This has the same text as importMusicXmlButtonLabel and is kept as its own lambda.
     */
    val importMusicXmlLabel: @Composable RowScope.() -> Unit = { Text("Import MusicXML") }

    val removeImportedScoreLabel: @Composable RowScope.() -> Unit = {
        Text("Remove imported score")
    }

    val discardSessionLabel: @Composable RowScope.() -> Unit = { Text("Discard session") }

    val doneLabel2: @Composable RowScope.() -> Unit = { Text("Done") }

    val metronomeLabel: @Composable () -> Unit = { Text("Metronome") }

    /**
     * This pairs with moreBeatsIcon: the two differ only in icon, Remove versus Add, and in
     * description.
     */
    val fewerBeatsIcon: @Composable () -> Unit = { Icon(Icons.Default.Remove, contentDescription = "Fewer beats") }

    val moreBeatsIcon: @Composable () -> Unit = { Icon(Icons.Default.Add, contentDescription = "More beats") }

    val tapTempoLabel: @Composable RowScope.() -> Unit = { Text("Tap tempo") }

    val metronomeDoneLabel: @Composable RowScope.() -> Unit = { Text("Done") }

    val tunerLabel: @Composable () -> Unit = { Text("Tuner") }

    val tunerDoneLabel: @Composable RowScope.() -> Unit = { Text("Done") }

    val practiceAttemptsLabel: @Composable () -> Unit = { Text("Practice attempts") }

    val deleteAttemptIcon: @Composable () -> Unit = { Icon(Icons.Default.Delete, contentDescription = "Delete attempt") }

    val deleteLabel: @Composable RowScope.() -> Unit = { Text("Delete") }

    val cancelDeleteLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }

    /**
     * It has no receiver, so it fits a title or text slot rather than a button's row content.
     */
    val deleteAttemptQuestion: @Composable () -> Unit = { Text("Delete this attempt?") }

    val attemptsDoneLabel: @Composable RowScope.() -> Unit = { Text("Done") }
}
