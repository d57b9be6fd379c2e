package app.repertoire.android

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import org.json.JSONObject

internal suspend fun updatePreference(model: RepertoireModel, key: String, checked: Boolean, updatedState: MutableState<JSONObject?>) {
    // Keeps the object returned by the PATCH call, not the local checked flag.
    updatedState.value = model.api.obj("preferences", "PATCH", json(key to checked))
}

/** Each change is sent in turn; the server's answer to the last one is returned. */
suspend fun RepertoireModel.preferences(changes: Map<String, Boolean>): JSONObject? =
    mutableStateOf<JSONObject?>(null).also { state -> changes.forEach { (key, checked) -> updatePreference(this, key, checked, state) } }.value
