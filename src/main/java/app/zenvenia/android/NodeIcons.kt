/*
 * Draws a small line-art glyph for each node type into a Compose draw scope. Local helpers turn
 * 24-unit design coordinates into canvas pixels and share one stroke style. The `when` block then
 * picks the glyph's shapes by type string.
 */
package app.zenvenia.android

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

/**
 * Line-art icon for a node type, drawn with [DrawScope] primitives so it
 * scales to any [size]. Shapes are laid out in a 24×24 design space centred
 * on [center], with round-capped strokes; small accent marks are filled.
 * Unknown types fall back to a plain ring.
 */
fun DrawScope.drawNodeIcon(type: String, center: Offset, size: Float, color: Color) {
    // `s` is pixels per design unit: a size of 48 gives s = 2.
    val s = size / 24f
    // `ox`, `oy` mark the icon box's top-left corner, where design point (0, 0) lands.
    val ox = center.x - size / 2f
    val oy = center.y - size / 2f
    // Example: size 48 with centre (100, 100) gives ox = 76, so p(3, 12) = (82, 100) and p(12, 12)
    // is the centre.
    fun p(x: Float, y: Float) = Offset(ox + x * s, oy + y * s)
    // The width of 2.1 design units is scaled by `s`, so lines thicken in proportion to the icon.
    fun seg(x1: Float, y1: Float, x2: Float, y2: Float) = drawLine(
        color, p(x1, y1), p(x2, y2), strokeWidth = 2.1f * s, cap = StrokeCap.Round,
    )
    // Builds an open polyline: it moves to the first point, draws lines to the rest, and never
    // closes.
    fun path(pts: List<Offset>) = Path().apply {
        pts.forEachIndexed { i, pt -> if (i == 0) moveTo(pt.x, pt.y) else lineTo(pt.x, pt.y) }
    }
    val stroke = Stroke(width = 2.1f * s, cap = StrokeCap.Round, join = StrokeJoin.Round)
    // Takes two opposite corners rather than a width and height. The corner radius is scaled like
    // the coordinates.
    fun roundRect(x1: Float, y1: Float, x2: Float, y2: Float, r: Float) = drawRoundRect(
        color, p(x1, y1), Size((x2 - x1) * s, (y2 - y1) * s),
        cornerRadius = CornerRadius(r * s, r * s), style = stroke,
    )
    // `dot` uses the default fill, while `ring` outlines with `stroke`.
    fun dot(x: Float, y: Float, r: Float) = drawCircle(color, r * s, p(x, y))
    fun ring(x: Float, y: Float, r: Float) = drawCircle(color, r * s, p(x, y), style = stroke)
    fun oval(x1: Float, y1: Float, x2: Float, y2: Float) = drawOval(
        color, p(x1, y1), Size((x2 - x1) * s, (y2 - y1) * s), style = stroke,
    )
    // Angles are in degrees, clockwise from three o'clock: start 180 with sweep 180 draws the
    // upper half, and start 0 draws the lower half.
    fun arc(x1: Float, y1: Float, x2: Float, y2: Float, start: Float, sweep: Float) = drawArc(
        color, start, sweep, useCenter = false, topLeft = p(x1, y1),
        size = Size((x2 - x1) * s, (y2 - y1) * s), style = stroke,
    )

    // Matching is on the exact string. Any other value draws a radius-6 ring.
    when (type) {
        "external" -> { ring(12f, 12f, 9f); seg(3f, 12f, 21f, 12f); oval(8f, 3f, 16f, 21f) }
        "gateway" -> { ring(5f, 12f, 2.2f); ring(19f, 5.5f, 2.2f); ring(19f, 18.5f, 2.2f)
            // The connectors run from x 7.2 (5 + 2.2) to x 16.8 (19 − 2.2), so they touch the ring
            // edges.
            seg(7.2f, 11.3f, 16.8f, 6.4f); seg(7.2f, 12.7f, 16.8f, 17.6f) }
        "endpoint" -> { roundRect(4f, 5f, 20f, 16f, 1.5f); seg(2f, 19.5f, 22f, 19.5f) }
        "server" -> { roundRect(4f, 3.5f, 20f, 10f, 1.5f); roundRect(4f, 14f, 20f, 20.5f, 1.5f)
            // The y value 6.75 is the middle of the top box (3.5 to 10), and 17.25 is the middle
            // of the bottom box (14 to 20.5).
            dot(8f, 6.75f, 1f); dot(8f, 17.25f, 1f); seg(12f, 6.75f, 16.5f, 6.75f); seg(12f, 17.25f, 16.5f, 17.25f) }
        "storage" -> { roundRect(3f, 6.5f, 21f, 17.5f, 2.5f); seg(3f, 12.5f, 21f, 12.5f); seg(6.5f, 15f, 11f, 15f); dot(17.5f, 15f, 1f) }
        "ot" -> { arc(3f, 5f, 21f, 23f, 180f, 180f); seg(12f, 14f, 16.5f, 9.5f); dot(12f, 14f, 1.4f)
            seg(3f, 14f, 5f, 14f); seg(19f, 14f, 21f, 14f) }
        "application" -> { roundRect(3f, 3f, 11f, 11f, 2f); roundRect(13f, 13f, 21f, 21f, 2f)
            drawPath(path(listOf(p(11f, 7f), p(17f, 7f), p(17f, 13f))), color, style = stroke) }
        "database" -> { oval(5f, 3f, 19f, 8.5f); seg(5f, 5.75f, 5f, 18.25f); seg(19f, 5.75f, 19f, 18.25f)
            arc(5f, 9f, 19f, 14.5f, 0f, 180f); arc(5f, 15.5f, 19f, 21f, 0f, 180f) }
        "scada" -> { roundRect(3f, 4.5f, 21f, 10.5f, 3f); dot(7.5f, 7.5f, 1.8f)
            roundRect(3f, 13.5f, 21f, 19.5f, 3f); dot(16.5f, 16.5f, 1.8f) }
        "integration" -> { seg(4f, 8f, 20f, 8f); seg(16f, 4.5f, 20f, 8f); seg(16f, 11.5f, 20f, 8f)
            seg(4f, 16f, 20f, 16f); seg(8f, 12.5f, 4f, 16f); seg(8f, 19.5f, 4f, 16f) }
        else -> ring(12f, 12f, 6f)
    }
}
