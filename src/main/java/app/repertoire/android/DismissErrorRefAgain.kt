package app.repertoire.android

/**
 * Same forwarding as DismissErrorRef: each call runs dismissError on model.
 */
class DismissErrorRefAgain(val model: RepertoireModel) : () -> Unit {
  override fun invoke() = model.dismissError()
}
