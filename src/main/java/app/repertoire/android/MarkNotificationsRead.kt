package app.repertoire.android

private suspend fun markNotificationsRead(model: RepertoireModel, through: Long?, reload: () -> Unit) {
    model.api.obj("notifications/read", "PUT", json("through" to through))
    // Skipped when the PUT throws, along with reload.
    model.refreshNotifications()
    reload()
}
