package app.repertoire.android

/**
 * Same forwarding as DismissErrorRef: each call runs dismissError on m.
 */
class DismissErrorRefAgain(val m: RepertoireModel) : () -> Unit {
  override fun invoke() = m.dismissError()
}
