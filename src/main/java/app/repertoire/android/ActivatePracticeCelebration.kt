/*
 * Turns the practice celebration on by setting the given state to true.
 */
package app.repertoire.android

import androidx.compose.runtime.MutableState

private fun activatePracticeCelebration(active: MutableState<Boolean>) {
    active.value = true
}
