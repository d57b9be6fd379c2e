package app.repertoire.android

/**
 * A () -> Unit callback; each call runs retryServer on the model held here.
 */
class RetryServerRef(val m: RepertoireModel) : () -> Unit {
  override fun invoke() = m.retryServer()
}
