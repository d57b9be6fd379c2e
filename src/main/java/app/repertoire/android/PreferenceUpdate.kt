package app.repertoire.android

import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal suspend fun updatePreference(model: RepertoireModel, key: String, checked: Boolean, updatedState: MutableState<JSONObject?>) {
    // Keeps the object returned by the PATCH call, not the local checked flag.
    updatedState.value = model.api.obj("preferences", "PATCH", json(key to checked))
}
