/*
 * Same forwarding as PushPageOnStack: each call passes stack and the given page to repertoirePush.
 */
package app.repertoire.android

import androidx.compose.runtime.snapshots.SnapshotStateList

class PushPageOnStackAgain(val stack: SnapshotStateList<Page>) : (Page) -> Unit {
  override fun invoke(page: Page) = repertoirePush(stack, page)
}
