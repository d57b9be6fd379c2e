/*
 * Wraps the model as a no-argument function; each call runs model.demo().
 */
package app.repertoire.android

class DemoRef(val model: RepertoireModel) : () -> Unit {
  override fun invoke() = model.demo()
}
