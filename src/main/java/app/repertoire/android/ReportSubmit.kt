package app.repertoire.android

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal suspend fun sendReport(model: RepertoireModel, kind: String, id: Long, dismiss: () -> Unit, choiceState: MutableState<String?>, detailsState: MutableState<String?>) {
    // component1() reads each state's current value at send time.
    model.api.obj("reports", "POST", json("target_kind" to kind, "target_id" to id, "reason" to choiceState.component1(), "details" to detailsState.component1()))
    // Dismissed only after the POST returns without throwing.
    dismiss()
}

suspend fun RepertoireModel.report(kind: String, id: Long, reason: String?, details: String?) =
    sendReport(this, kind, id, {}, mutableStateOf(reason), mutableStateOf(details))
