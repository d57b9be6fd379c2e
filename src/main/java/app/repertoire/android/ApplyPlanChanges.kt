/*
 * Deletes the smart plan at the path unless its status is "none", clears the piece's weekly goal
 * when a weekly plan exists, refreshes practice plans, then closes.
 */
package app.repertoire.android

internal suspend fun applyPlanChanges(smartStatus: String, model: RepertoireModel, path: String, weekly: WeeklyPlan?, piece: Piece, close: () -> Unit) {
    if (smartStatus != "none") model.api.obj(path, "DELETE")
    weekly?.let { model.updateWeeklyPlans(model.api.list("learning-plans/${piece.id}", "PUT", json("weekly_goal" to null), weekQuery(), ::WeeklyPlan)) }
    model.refreshPracticePlans()
    close()
}
