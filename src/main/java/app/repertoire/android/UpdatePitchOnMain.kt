package app.repertoire.android

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Writes a detected pitch into the state on the main dispatcher. */
internal suspend fun updatePitchOnMain(pitch: Pitch, state: MutableState<Pitch>) {
    // Returns only after the state write has completed on the main dispatcher.
    withContext(Dispatchers.Main) { state.value = pitch }
}
