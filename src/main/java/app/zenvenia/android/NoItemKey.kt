/*
 * Key function that returns null for every input it receives.
 */
package app.zenvenia.android

object NoItemKey : ((Any?) -> Any?) {
    override fun invoke(value: Any?): Any? = null
}
