/*
 * Maps an index to the key of items[index]. An out-of-range index throws.
 */
package app.zenvenia.android

class ItemsKeyFunction(
    private val key: Function1<Any, Any>,
    private val items: List<Any>,
) : Function1<Int, Any> {
    override operator fun invoke(index: Int) : Any = key(items[index])
}
