/*
 * A no-argument function object; each call passes its page stack to repertoirePop.
 */
package app.repertoire.android

import androidx.compose.runtime.snapshots.SnapshotStateList

class PopPageFromStack(val stack: SnapshotStateList<Page>) : () -> Unit {
  override fun invoke() = repertoirePop(stack)
}
