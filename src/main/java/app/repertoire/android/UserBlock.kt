package app.repertoire.android

import androidx.compose.runtime.MutableState

/** Blocks the user with this id, refreshes the practice plans and clears the block flag. */
internal suspend fun blockUser(
    model: RepertoireModel,
    id: Long,
    blockState: MutableState<Boolean>,
) {
    model.api.obj("users/$id/block", "PUT", json())
    model.refreshPracticePlans()
    // Cleared only after both calls succeed; if either throws, the flag stays set.
    blockState.value = false
}
