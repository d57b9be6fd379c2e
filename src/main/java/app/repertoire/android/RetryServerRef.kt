/*
 * Wraps the model as a no-argument function; each call runs model.retryServer().
 */
package app.repertoire.android

class RetryServerRef(val model: RepertoireModel) : () -> Unit {
  override fun invoke() = model.retryServer()
}
