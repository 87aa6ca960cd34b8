/*
 * Content-type function that returns null for every item, giving no type.
 */
package app.zenvenia.android

object ItemsNoContentType : Function1<Any, Any?> {
    override operator fun invoke(it: Any) : Any? = null
}
