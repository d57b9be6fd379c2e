package app.repertoire.android

import android.net.Uri

// Replaces, adjusts or removes the banner photo. A new image is sent encoded under `image` next to the clamped opacity;
// removal goes out as a DELETE with no body, an opacity-only change as a PATCH. The returned record replaces the user.
internal suspend fun RepertoireModel.updateBannerBody(opacity: Float, uri: Uri?, remove: Boolean) {
    // Opacity is clamped to 0.10–0.35, so 0.5 goes out as 0.35.
    val value = json("opacity" to opacity.toDouble().coerceIn(0.10, 0.35))
    uri?.let { value.put("image", encodeImage(it, 900, 196_608)) }
    // remove wins even when a uri is given.
    val method = when {
        remove -> "DELETE"
        uri == null -> "PATCH"
        else -> "PUT"
    }
    user = Musician(api.obj("me/banner", method, if (remove) null else value))
    revision += 1
}
