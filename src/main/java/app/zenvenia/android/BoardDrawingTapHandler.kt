/*
 * Turns taps on the drawn board into a selection by hit-testing nodes first and routes only after
 * that. Every position comes from boardDrawingPosition, which is given the board, the padding and
 * the measured size held in a MutableState, so taps are tested against the latest layout. Each tap
 * ends in exactly one onSelect call.
 */
package app.zenvenia.android

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize

/**
 * A missing position counts as infinitely far away, so that node never wins or passes a threshold;
 * a node at (3,4) tapped at (0,0) is 5 away.
 */
private fun boardDrawingDistance(position: Offset?, tap: Offset): Float =
    if (position == null) Float.MAX_VALUE
    else Math.hypot((position.x - tap.x).toDouble(), (position.y - tap.y).toDouble()).toFloat()

/**
 * Selects the nearest node when the tap lands within 1.6x [radius] of it, otherwise
 * the nearest route within [radius]; a tap near neither clears the selection.
 */
internal class BoardDrawingTapHandler(
    private val board: BoardState,
    private val onSelect: (Selection?) -> Unit,
    private val radius: Float,
    private val pad: Float,
    private val size: MutableState<IntSize>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures { tap ->
            val nearestNode = board.nodes.minByOrNull { node ->
                boardDrawingDistance(boardDrawingPosition(board, pad, size, node.id), tap)
            }
            if (nearestNode != null) {
                val position = boardDrawingPosition(board, pad, size, nearestNode.id)
                // The position is fetched again because minByOrNull returns the node, not its
                // distance. With radius 20, taps up to 32 away select the node.
                if (position != null && boardDrawingDistance(position, tap) <= radius * 1.6f) {
                    onSelect(Selection.OfNode(nearestNode.id))
                    return@detectTapGestures
                }
            }
            val nearestRoute = board.routes.minByOrNull { route ->
                distanceToRoute(
                    boardDrawingPosition(board, pad, size, route.from),
                    boardDrawingPosition(board, pad, size, route.to),
                    tap,
                )
            }
            // The winning route's distance is recomputed for the same reason. With no routes,
            // MAX_VALUE makes the check below fail.
            val routeDist = if (nearestRoute == null) Float.MAX_VALUE
            else distanceToRoute(
                boardDrawingPosition(board, pad, size, nearestRoute.from),
                boardDrawingPosition(board, pad, size, nearestRoute.to),
                tap,
            )
            val selection = if (nearestRoute != null && routeDist <= radius) {
                Selection.OfRoute(nearestRoute.id)
            } else {
                null
            }
            // A null value here clears any earlier selection.
            onSelect(selection)
        }
    }
}
