/*
 * Wraps the model as a no-argument function; each call runs model.dismissPracticeReward().
 */
package app.repertoire.android

class DismissPracticeRewardRef(val model: RepertoireModel) : () -> Unit {
  override fun invoke() = model.dismissPracticeReward()
}
