/*
 * No-argument callback that calls signOut on the held model whenever it is invoked.
 */
package app.repertoire.android

internal class SignOutAction(private val model: RepertoireModel) : () -> Unit {
    override fun invoke() {
        model.signOut()
    }
}
