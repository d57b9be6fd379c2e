/*
 * Callable that marks its post for reporting by writing the post's id into the shared Compose
 * state it was given.
 */
package app.repertoire.android

import androidx.compose.runtime.MutableState

internal class ReportAction(
    private val post: Post,
    private val reportState: MutableState<Long?>,
) : () -> Unit {
    override fun invoke() {
        report()
    }

    private fun report() {
        reportState.value = post.id
    }
}
