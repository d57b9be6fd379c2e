/*
 * Three ratings, each paired with a key string and a display label.
 */
package app.repertoire.android

enum class Rating(val key: String, val label: String) {
    Loved("lovedIt", "I loved it"),
    Fine("itWasFine", "It was fine"),
    Disliked("notForMe", "It wasn\u2019t for me")
}
