/*
 * Holds a hint's priority, headline and detail, all as required text.
 */
package app.zenvenia.android

data class HintState(val priority: String, val headline: String, val detail: String)
