/*
 * Lists the reading statuses, each with a stored key, a display label and action text; from maps a
 * key back to its status and returns null for an unknown key.
 */
package app.repertoire.android

enum class Status(val key: String, val label: String, val action: String) {
    Played("played", "Played", "Added to Played"),
    Learning("learning", "Learning", "Started learning"),
    Want("wantToPlay", "Want to Play", "Wants to play");

    companion object { fun from(key: String) = entries.firstOrNull { it.key == key } }
}
