/*
 * Carries an optional value and an optional error message, both null by default.
 */
package app.repertoire.android

data class Remote<T>(
    val value: T? = null,
    val error: String? = null
)
