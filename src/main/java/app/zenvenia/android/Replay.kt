package app.zenvenia.android

/** The events of one turn, kept for replay. */
data class Replay(val turn: Int, val events: List<TurnEvent>)
