/*
 * Posts the plan body, keeps the server's reply, bumps the reload counter, switches to the
 * timeline view and refreshes practice plans.
 */
package app.repertoire.android

internal suspend fun saveSmartPlan(model: RepertoireModel, path: String, body: org.json.JSONObject, smart: androidx.compose.runtime.MutableState<org.json.JSONObject?>, reload: androidx.compose.runtime.MutableIntState, view: androidx.compose.runtime.MutableState<String>) {
    smart.value = model.api.obj(path, "POST", body)
    reload.intValue++
    view.value = "timeline"
    model.refreshPracticePlans()
}
