/*
 * Pairs a display label with an offset in cents.
 */
package app.repertoire.android

data class Pitch(val label: String, val cents: Int)
