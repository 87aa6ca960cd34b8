/*
 * Click handler that opens the item when it is playable, or otherwise raises the shared locked
 * flag.
 */
package app.zenvenia.android

import androidx.compose.runtime.MutableState

internal class PlayableItemClick(
    private val playable: Boolean,
    private val onOpen: (String) -> Unit,
    private val id: String?,
    private val locked: MutableState<Boolean>,
) : Function0<Unit> {
    override operator fun invoke() {
        if (playable) {
            // Assumes a non-null id here, since a null id throws.
            onOpen(id!!)
        } else {
            locked.value = true
        }
    }
}
