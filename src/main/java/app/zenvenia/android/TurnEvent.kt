/*
 * Immutable record of one turn event: its text, whether it escalates, and a kind label.
 */
package app.zenvenia.android

data class TurnEvent(val text: String, val escalation: Boolean, val kind: String)
