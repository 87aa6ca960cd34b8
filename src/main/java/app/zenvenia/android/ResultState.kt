/*
 * Immutable outcome of a finished mission: rating, failure flag, final meters, turns used, node
 * lists, optional debrief and credits earned.
 */
package app.zenvenia.android

data class ResultState(
    val rating: String,
    val isFailure: Boolean,
    val score: Int,
    val trust: Int,
    val continuity: Int,
    val evidence: String,
    val turnsUsed: Int,
    val nodesCompromised: List<String>,
    val nodesProtected: List<String>,
    val debrief: String?,
    val creditsEarned: Int
)
