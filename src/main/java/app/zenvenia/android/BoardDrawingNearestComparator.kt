/*
 * Sorts id–center pairs by the value boardDrawingNearest gives for each pair's center, measured
 * against the shared centers list.
 */
package app.zenvenia.android

import androidx.compose.ui.geometry.Offset

/** Orders (id, center) pairs by how close each center lies to its nearest neighbour in [centers]. */
class BoardDrawingNearestComparator<T>(private val centers: List<Offset>) : Comparator<T> {
    @Suppress("UNCHECKED_CAST")
    override fun compare(a: T, b: T): Int {
        // Elements that are not Pairs make this cast throw ClassCastException.
        val pa = (a as Pair<String, Offset>)
        val pb = (b as Pair<String, Offset>)
        return boardDrawingNearest(centers, pa.second).compareTo(boardDrawingNearest(centers, pb.second))
    }
}
