/*
 * No-argument callback that hands the captured SnapshotStateList of pages to repertoirePop on
 * every invocation.
 */
package app.repertoire.android

import androidx.compose.runtime.snapshots.SnapshotStateList

private class StackPopAction11(private val stack: SnapshotStateList<Page>) : () -> Unit {
    override fun invoke() {
        repertoirePop(
            stack
        )
    }
}
