/*
 * Property reference that gives a post's id, usable as a selector function.
 */
package app.repertoire.android

import kotlin.reflect.KProperty1

internal val postIdSelector: KProperty1<Post, Long> = Post::id
