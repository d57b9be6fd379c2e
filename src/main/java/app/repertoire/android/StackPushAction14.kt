/*
 * Callback taking a Page and passing it, along with the captured SnapshotStateList, to
 * repertoirePush.
 */
package app.repertoire.android

import androidx.compose.runtime.snapshots.SnapshotStateList

private class StackPushAction14(private val stack: SnapshotStateList<Page>) : (Page) -> Unit {
    override fun invoke(page: Page) {
        repertoirePush(
            stack, page
        )
    }
}
