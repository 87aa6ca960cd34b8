/*
 * Sorts id–center pairs by the value boardDrawingNearest gives for each pair's center, measured
 * against the shared centers list.
 */
package app.zenvenia.android

import androidx.compose.ui.geometry.Offset

/** Orders (id, center) pairs by how close each center lies to its nearest neighbour in [centers]. */
class BoardDrawingNearestComparator(private val centers: List<Offset>) : Comparator<Pair<String, Offset>> {
    override fun compare(a: Pair<String, Offset>, b: Pair<String, Offset>): Int {
        return boardDrawingNearest(centers, a.second).compareTo(boardDrawingNearest(centers, b.second))
    }
}
