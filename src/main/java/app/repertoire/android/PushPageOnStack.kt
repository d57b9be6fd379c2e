/*
 * A one-argument function object; each call hands its stack and the given page to repertoirePush.
 */
package app.repertoire.android

import androidx.compose.runtime.snapshots.SnapshotStateList

class PushPageOnStack(val stack: SnapshotStateList<Page>) : (Page) -> Unit {
  override fun invoke(page: Page) = repertoirePush(stack, page)
}
