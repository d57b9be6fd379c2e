/*
 * Holds fixed English UI text as top-level composable lambdas, each typed for the slot it fills:
 * RowScope receivers for button content, LazyItemScope for lazy list items, and no receiver for
 * placeholder or icon slots; as top-level vals, each lambda is created once and the same instance
 * reaches every caller.
 */
package app.repertoire.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val shareProfileLinkButton: @Composable RowScope.() -> Unit = { Text("Share profile link") }

internal val markAllAsReadButton: @Composable RowScope.() -> Unit = { Text("Mark all as read") }

/**
 * The 20 dp padding on every side sits on the text itself, inside the lazy item.
 */
internal val caughtUpItem: @Composable LazyItemScope.() -> Unit = {
    Text("You’re all caught up.", Modifier.padding(20.dp))
}

internal val loadEarlierNotificationsButton: @Composable RowScope.() -> Unit = { Text("Load earlier notifications") }

/**
 * Same shape as caughtUpItem, but with 16 dp padding.
 */
internal val startConversationItem: @Composable LazyItemScope.() -> Unit = {
    Text("Start the conversation.", Modifier.padding(16.dp))
}

internal val replyButton: @Composable RowScope.() -> Unit = { Text("Reply") }

internal val writeCommentPlaceholder: @Composable () -> Unit = { Text("Write a comment") }

/**
 * The icon shows no text, so contentDescription is the label screen readers announce.
 */
internal val sendCommentIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send comment")
}

internal val submitReportButton: @Composable RowScope.() -> Unit = { Text("Submit report") }

internal val cancelButton: @Composable RowScope.() -> Unit = { Text("Cancel") }

internal val unblockButton: @Composable RowScope.() -> Unit = { Text("Unblock") }

internal val loadEarlierPracticeButton: @Composable RowScope.() -> Unit = { Text("Load earlier practice") }
