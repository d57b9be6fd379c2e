/*
 * Approves the stored smart plan, sending its generated_at time, drops the piece's weekly plans
 * locally, then re-reads the plan and refreshes practice plans.
 */
package app.repertoire.android

internal suspend fun approvePlan(model: RepertoireModel, path: String, stored: org.json.JSONObject, piece: Piece, smart: androidx.compose.runtime.MutableState<org.json.JSONObject?>) {
    model.api.obj(path, "PATCH", json("operation" to "approve", "generated_at" to stored.getDouble("generated_at")))
    model.updateWeeklyPlans(model.weeklyPlans.filterNot { it.pieceId == piece.id })
    smart.value = model.api.obj(path)
    model.refreshPracticePlans()
}
