/*
 * On disposal, the callback is called with false to report that the controls are not hidden.
 */
package app.repertoire.android

import androidx.compose.runtime.DisposableEffectResult

private class ControlsHiddenOnDispose(private val onControlsHidden: (Boolean) -> Unit) : DisposableEffectResult {
    override fun dispose() = onControlsHidden(false)
}
