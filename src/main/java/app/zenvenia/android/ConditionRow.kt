/*
 * Holds one condition's label and status text, with an optional detail.
 */
package app.zenvenia.android

data class ConditionRow(val label: String, val status: String, val detail: String?)
