/*
 * Deletes the block on the item's user id, then calls reloadBlocks.
 */
package app.repertoire.android

import org.json.JSONObject

internal suspend fun unblockUser(model: RepertoireModel, item: JSONObject, reloadBlocks: () -> Unit) {
    model.api.obj("users/" + item.getLong("id") + "/block", "DELETE")
    reloadBlocks()
}
