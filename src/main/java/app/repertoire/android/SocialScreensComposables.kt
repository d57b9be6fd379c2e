/*
 * Holds fixed composable lambdas for the text labels, empty-list messages and icons of the social
 * screens, each created once as a value of this object and shared by every caller. The receiver
 * type decides where each one fits: RowScope lambdas match slots typed RowScope.() -> Unit, such
 * as Material3 button content; LazyItemScope lambdas are item bodies inside a lazy list; lambdas
 * with no receiver fit plain composable slots.
 */
package app.repertoire.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object SocialScreensComposables {
    val changeProfilePhotoLabel: @Composable RowScope.() -> Unit =
        { Text("Change profile photo") }

    val editProfileLabel: @Composable RowScope.() -> Unit =
        { Text("Edit profile") }

    val seeAllPracticeLabel: @Composable RowScope.() -> Unit =
        { Text("See all practice") }

    val blockLabel: @Composable RowScope.() -> Unit =
        { Text("Block") }

    val reportLabel: @Composable RowScope.() -> Unit =
        { Text("Report") }

    /**
     * Shows the same text as blockLabel but is a separate value, so changing one leaves the other
     * as it is.
     */
    val blockConfirmLabel: @Composable RowScope.() -> Unit =
        { Text("Block") }

    val cancelBlockLabel: @Composable RowScope.() -> Unit =
        { Text("Cancel") }

    /**
     * Padded by 16.dp on every side; addPieceFirstText has no padding.
     */
    val noMusiciansText: @Composable LazyItemScope.() -> Unit = {
        Text("No musicians here yet.", modifier = Modifier.padding(16.dp))
    }

    val loadMoreLabel: @Composable RowScope.() -> Unit =
        { Text("Load more") }

    val saveProfileLabel: @Composable RowScope.() -> Unit =
        { Text("Save profile") }

    val removeBannerLabel: @Composable RowScope.() -> Unit =
        { Text("Remove banner") }

    val practiceTogetherLabel: @Composable RowScope.() -> Unit =
        { Text("Practice together") }

    val findMusiciansLabel: @Composable RowScope.() -> Unit =
        { Text("Find musicians") }

    val followMusiciansText: @Composable LazyItemScope.() -> Unit = {
        Text("Follow musicians to see their updates here.", modifier = Modifier.padding(16.dp))
    }

    /**
     * The contentDescription is what accessibility services read out, since the icon has no
     * visible text.
     */
    val commentsIcon: @Composable () -> Unit =
        { Icon(Icons.Default.ChatBubbleOutline, contentDescription = "Comments") }

    val shareActivityIcon: @Composable () -> Unit =
        { Icon(Icons.Default.Share, contentDescription = "Share activity") }

    val reportActivityIcon: @Composable () -> Unit =
        { Icon(Icons.Default.Flag, contentDescription = "Report activity") }

    /**
     * Same text as cancelBlockLabel, kept as its own value.
     */
    val cancelPracticeLabel: @Composable RowScope.() -> Unit =
        { Text("Cancel") }

    /**
     * Takes no receiver, so it can fill a slot that is not a row or a list item.
     */
    val choosePieceText: @Composable () -> Unit =
        { Text("Choose a piece to practice together") }

    val addPieceFirstText: @Composable LazyItemScope.() -> Unit = {
        Text("Add a piece to your repertoire first.")
    }
}
