/*
 * Keeps the licence text and each mission's best score and best rating in private shared
 * preferences. `record` compares a new run with the stored values and updates both in one edit.
 */
package app.zenvenia.android

import android.content.Context

/** Persists the licence key and per-mission best score/rating. */
class ProgressStore(context: Context) {
    private val prefs = context.getSharedPreferences("progress", Context.MODE_PRIVATE)

    private companion object {
        const val KEY_LICENCE = "zdc.android.licence"
    }

    fun licence(): String? = prefs.getString(KEY_LICENCE, null)
    fun saveLicence(text: String) = prefs.edit().putString(KEY_LICENCE, text.trim()).apply()
    /**
     * Returns false without a check when no key is stored.
     */
    fun isLicensed(): Boolean = licence()?.let { ZdcCore.checkLicense(it) == "valid" } ?: false

    /**
     * Because the default is 0, a first run scoring 0 is not a new best.
     */
    fun bestScore(missionId: String): Int = prefs.getInt("zdc.score.$missionId", 0)
    fun bestRating(missionId: String): String? = prefs.getString("zdc.android.rating.$missionId", null)

    /** Records a completed mission run — keeps the highest score and best rating
     *  (failure < bronze < silver < gold) seen so far for this mission.
     *  Returns whether the score is a new best. */
    fun record(missionId: String, score: Int, rating: String): Boolean {
        // A tie does not count as a new best.
        val isNewBest = score > bestScore(missionId)
        val editor = prefs.edit()
        if (isNewBest) editor.putInt("zdc.score.$missionId", score)
        val currentRating = bestRating(missionId)
        // A null or unknown rating ranks −1, so any known rating beats it. For example, silver (2)
        // replaces bronze (1), but bronze never replaces gold.
        if (rating.rank() > currentRating.rank()) {
            editor.putString("zdc.android.rating.$missionId", rating)
        }
        // Both changes are committed together, without blocking.
        editor.apply()
        return isNewBest
    }

    private fun String?.rank(): Int = when (this) {
        "gold" -> 3
        "silver" -> 2
        "bronze" -> 1
        "failure" -> 0
        else -> -1
    }
}
