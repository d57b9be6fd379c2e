package app.repertoire.android

/**
 * A () -> Unit callback bound to one model; every call forwards there.
 */
class DismissPracticeRewardRef(val m: RepertoireModel) : () -> Unit {
  override fun invoke() = m.dismissPracticeReward()
}
