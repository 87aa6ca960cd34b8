/*
 * Maps an index to contentType(items[index]). An out-of-range index throws.
 */
package app.zenvenia.android

class ItemsContentTypeFunction(
    private val contentType: Function1<Any, Any>,
    private val items: List<Any>,
) : Function1<Int, Any> {
    override operator fun invoke(index: Int) : Any = contentType(items[index])
}
