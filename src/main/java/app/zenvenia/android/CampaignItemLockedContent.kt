/*
 * Renders one campaign chapter row for a lazy list index by working out whether the chapter is
 * unlocked and wiring a click action that also receives the locked flag state.
 */
package app.zenvenia.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import org.json.JSONObject

class CampaignItemLockedContent(
    private val items: List<JSONObject>,
    private val progress: ProgressStore,
    private val onOpen: (String) -> Unit,
    private val licensedDelegate: MutableState<Boolean>,
    private val lockedDelegate: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val ch = items[index]
        val id = ch.getString("id")
        // Reading through the delegate subscribes this composition to licence changes, so the row
        // recomposes when it flips.
        val licensed by licensedDelegate
        // A chapter is playable when it is free or the game is licensed
        val unlocked = ch.getBoolean("free") || licensed
        val rating = progress.bestRating(id)
        val bestPts = progress.bestScore(id)
        // The cached action is rebuilt only when one of these keys changes, such as unlocked
        // flipping after licensing.
        val openClick = remember(unlocked, onOpen, id) {
            PlayableItemClick(unlocked, onOpen, id, lockedDelegate)
        }
        ChapterRow(ch, unlocked, rating, bestPts, openClick)
    }
}
