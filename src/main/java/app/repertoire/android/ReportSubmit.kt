/*
 * Files a report on a kind-and-id target, then dismisses.
 */
package app.repertoire.android

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal suspend fun sendReport(model: RepertoireModel, kind: String, id: Long, dismiss: () -> Unit, choiceState: MutableState<String?>, detailsState: MutableState<String?>) {
    // Each state is read at send time.
    model.api.obj("reports", "POST", json("target_kind" to kind, "target_id" to id, "reason" to choiceState.value, "details" to detailsState.value))
    // Reached only once the POST returns, so a throwing call skips dismissal.
    dismiss()
}

/**
 * Fresh states and a no-op dismiss adapt plain values to sendReport.
 */
suspend fun RepertoireModel.report(kind: String, id: Long, reason: String?, details: String?) =
    sendReport(this, kind, id, {}, mutableStateOf(reason), mutableStateOf(details))
