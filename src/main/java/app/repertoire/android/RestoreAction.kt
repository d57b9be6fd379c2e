/*
 * No-argument callback that calls restore on the held model each time it is invoked.
 */
package app.repertoire.android

private class RestoreAction(private val model: RepertoireModel) : () -> Unit {
    override fun invoke() {
        model.restore()
    }
}
