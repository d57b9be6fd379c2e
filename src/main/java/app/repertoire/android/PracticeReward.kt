package app.repertoire.android

/// A practice reward: its title, the XP earned, any experience reached, whether today's practice
/// is completed, and the target and reached bars.
data class PracticeReward(
    val title: String,
    val xp: Int,
    val experience: Experience?,
    val completedToday: Boolean,
    val targetBar: Int?,
    val reachedBar: Int?,
)
