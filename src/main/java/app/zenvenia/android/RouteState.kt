/*
 * Immutable snapshot of one route between two nodes, with its isolated and monitored flags.
 */
package app.zenvenia.android

data class RouteState(val id: String, val from: String, val to: String, val isolated: Boolean, val monitored: Boolean)
