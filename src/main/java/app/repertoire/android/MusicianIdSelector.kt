/*
 * Property reference that gives a musician's id, usable as a selector function.
 */
package app.repertoire.android

import kotlin.reflect.KProperty1

internal val musicianIdSelector: KProperty1<Musician, Long> = Musician::id
