/*
 * Wraps the model as a no-argument function; each call runs model.dismissError().
 */
package app.repertoire.android

class DismissErrorRef(val model: RepertoireModel) : () -> Unit {
  override fun invoke() = model.dismissError()
}
