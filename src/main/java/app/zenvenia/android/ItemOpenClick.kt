/*
 * Click handler that always opens the item's id, and a null id throws.
 */
package app.zenvenia.android

internal class ItemOpenClick(
    private val onOpen: (String) -> Unit,
    private val id: String?,
) : Function0<Unit> {
    override operator fun invoke() {
        onOpen(id!!)
    }
}
