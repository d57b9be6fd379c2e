package app.repertoire.android

// Reads the stored value for the current server from the vault.
internal fun RepertoireModel.restoreVault(): String? = vault.read(server)
