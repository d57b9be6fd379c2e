/*
 * PUTs a read marker, refreshes the model's notifications, then runs reload; markRead passes a
 * no-op reload.
 */
package app.repertoire.android

internal suspend fun markNotificationsRead(model: RepertoireModel, through: Long?, reload: () -> Unit) {
    model.api.obj("notifications/read", "PUT", json("through" to through))
    model.refreshNotifications()
    reload()
}

suspend fun RepertoireModel.markRead(through: Long) = markNotificationsRead(this, through) {}
