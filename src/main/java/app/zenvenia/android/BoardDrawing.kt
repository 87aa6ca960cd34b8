/*
 * Draws the mission board on a Compose canvas: routes first, then each node's glyph coloured by
 * its status, then the names. Every point comes from boardDrawingPosition, which places a layout
 * point (0..1) inside the measured size less the padding, so drawing and BoardDrawingTapHandler
 * agree on where each node lies. Taps end in a Selection of a node or a route, or none.
 */
package app.zenvenia.android

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Status and marker colours; the rest comes from the palette of CampaignScreen. */
private val Dim = Color(0xFF55616E)
private val Threat = Color(0xFFF87171)
private val Caution = Color(0xFFFBBF24)
private val Honeypot = Color(0xFF38BDF8)

/** What the player has picked on the board, by id. */
sealed interface Selection {
    data class OfNode(val id: String) : Selection
    data class OfRoute(val id: String) : Selection
}

/**
 * A layout point (0.5, 0.25) in a 200 × 100 board with pad 10 lands at (100, 30). An id with no
 * layout point gives null.
 */
internal fun boardDrawingPosition(board: BoardState, pad: Float, size: IntSize, id: String): Offset? {
    val (x, y) = board.layout[id] ?: return null
    return Offset(pad + x * (size.width - 2 * pad), pad + y * (size.height - 2 * pad))
}

/**
 * Distance from [tap] to the segment a–b: the projection is clamped to the ends, so a tap beyond
 * an end measures to that end. A segment of length zero measures to its single point.
 */
internal fun distanceToRoute(a: Offset?, b: Offset?, tap: Offset): Float {
    if (a == null || b == null) return Float.MAX_VALUE
    val d = b - a
    val len2 = d.x * d.x + d.y * d.y
    val t = if (len2 == 0f) 0f else (((tap.x - a.x) * d.x + (tap.y - a.y) * d.y) / len2).coerceIn(0f, 1f)
    return (tap - (a + d * t)).getDistance()
}

/** Distance from [p] to the closest centre other than itself; MAX_VALUE when there is none. */
internal fun boardDrawingNearest(centers: List<Offset>, p: Offset): Float =
    centers.filter { it != p }.minOfOrNull { (it - p).getDistance() } ?: Float.MAX_VALUE

private fun statusColor(status: String) = when (status) {
    "suspicious" -> Caution
    "compromised" -> Threat
    "patched", "restored" -> Secure
    else -> Ink
}

@Composable
internal fun BoardDrawing(board: BoardState, selection: Selection?, onSelect: (Selection?) -> Unit) {
    // Set on each layout; drawing reads its value, the tap handler is given the state itself.
    val measured = remember { mutableStateOf(IntSize.Zero) }
    val density = LocalDensity.current
    val pad = with(density) { 32.dp.toPx() }
    val radius = with(density) { 20.dp.toPx() }
    val measurer = rememberTextMeasurer()
    Canvas(
        Modifier.fillMaxWidth().height(320.dp).background(Panel, RoundedCornerShape(12.dp))
            .testTag("board")
            .onSizeChanged { measured.value = it }
            .pointerInput(board, BoardDrawingTapHandler(board, onSelect, radius, pad, measured)),
    ) {
        fun at(id: String) = boardDrawingPosition(board, pad, measured.value, id)
        // Isolated routes are dashed red, monitored ones blue; the selected route is drawn wider.
        board.routes.forEach { route ->
            val a = at(route.from) ?: return@forEach
            val b = at(route.to) ?: return@forEach
            drawLine(
                when { route.isolated -> Threat; route.monitored -> Honeypot; else -> Dim }, a, b,
                strokeWidth = (if (selection == Selection.OfRoute(route.id)) 5 else 2).dp.toPx(),
                pathEffect = if (route.isolated) PathEffect.dashPathEffect(floatArrayOf(14f, 10f)) else null,
            )
        }
        val ring = Stroke(width = 2.dp.toPx())
        board.nodes.forEach { node ->
            val c = at(node.id) ?: return@forEach
            drawCircle(Panel, radius, c)
            drawNodeIcon(node.type, c, radius * 1.2f, statusColor(node.status))
            if (node.honeypot) drawCircle(Honeypot, radius * 1.15f, c,
                style = Stroke(width = 2.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 6f))))
            if (selection == Selection.OfNode(node.id)) drawCircle(Ink, radius * 1.4f, c, style = ring)
            // Intel only: a red dot on each foothold, a red ring where the intruder stands.
            if (node.id in board.intelFootholds) drawCircle(Threat, 4.dp.toPx(), c + Offset(radius, -radius))
            if (node.id == board.intelPosition) drawCircle(Threat, radius * 1.6f, c, style = ring)
        }
        // Names go below their glyphs, drawn in the comparator's order so crowded ones come first.
        val centers = board.nodes.mapNotNull { n -> at(n.id)?.let { n.id to it } }
        centers.sortedWith(BoardDrawingNearestComparator(centers.map { it.second })).forEach { (id, c) ->
            val text = measurer.measure(board.node(id)?.name ?: id, TextStyle(color = Muted, fontSize = 10.sp))
            drawText(text, topLeft = Offset(c.x - text.size.width / 2f, c.y + radius * 1.2f))
        }
    }
}
