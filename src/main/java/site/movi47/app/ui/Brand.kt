/*
 * Draws the app's brand marks in Compose: a gradient M glyph with a white play triangle, a
 * rounded-square icon badge, and a two-part text wordmark. The two shared colour lists supply the
 * glyph and wordmark gradients and the badge fill. Each canvas maps a fixed design grid onto its
 * pixel width through a local scale factor. Because Modifier.size makes the canvas square, the
 * marks scale evenly with the size parameter.
 */
package site.movi47.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/** Brand 3-stop gradient - glyph and wordmark. */
val BrandGradientColors: List<Color> = listOf(Color(0xFFA78BFA), Color(0xFFF472B6), Color(0xFFFB923C))

/** App-icon variant of the brand gradient, used by the badge. */
val IconGradientColors: List<Color> = listOf(Color(0xFF7C3AED), Color(0xFFDB2777), Color(0xFFFB923C))

/**
 * The Movi47 monogram: the brand-gradient M plus a white play-triangle. Points are given on a
 * 54-unit-wide grid centred on (27, 27.5) and scaled uniformly by the canvas width.
 */
@Composable
fun Movi47Glyph(size: Dp, modifier: Modifier = Modifier) {
    Canvas(modifier.size(size)) {
        // This is pixels per grid unit, so a 108 px canvas gives s = 2.
        val s = this.size.width / 54f
        // This shifts the grid so that x = 27 falls on the left edge and y = 27.5 falls on the top
        // edge. With s = 2, pt(81, 78) becomes (108, 101), so the M fills the full width, with 5.5
        // units above it and 3.5 below.
        fun pt(x: Float, y: Float) = Offset((x - 27f) * s, (y - 27.5f) * s)
        val m = Path().apply {
            moveTo(pt(27f, 78f).x, pt(27f, 78f).y)
            // The outline runs from the bottom-left up the left leg, down to the middle vertex at
            // (54, 55), up the right leg, and then back along the inner edges. This forms one
            // closed shape that is filled as the M.
            listOf(27f to 33f, 38f to 33f, 54f to 55f, 70f to 33f, 81f to 33f, 81f to 78f, 70f to 78f, 70f to 51f,
                54f to 72f, 38f to 51f, 38f to 78f).forEach { (x, y) -> lineTo(pt(x, y).x, pt(x, y).y) }
            close()
        }
        // The gradient runs from the M's top-left corner to its bottom-right corner, so its end
        // colours meet the shape's bounds.
        drawPath(m, Brush.linearGradient(BrandGradientColors, pt(27f, 33f), pt(81f, 78f)))
        // The triangle is drawn after the M, so it is painted on top of it.
        val tri = Path().apply {
            moveTo(pt(48.5f, 33.5f).x, pt(48.5f, 33.5f).y)
            lineTo(pt(48.5f, 46.5f).x, pt(48.5f, 46.5f).y)
            lineTo(pt(59.5f, 40f).x, pt(59.5f, 40f).y)
            close()
        }
        drawPath(tri, Color.White)
    }
}

/** The rounded-square badge, drawn on a 60-unit grid scaled by the canvas width. */
@Composable
fun Movi47Badge(size: Dp) {
    Canvas(Modifier.size(size)) {
        // The badge grid runs from 2 to 62, so pt subtracts 2 and a 60-unit width fills the
        // canvas. At 120 px, s = 2 and the corner radius is 34 px.
        val s = this.size.width / 60f
        fun pt(x: Float, y: Float) = Offset((x - 2f) * s, (y - 2f) * s)
        drawRoundRect(
            brush = Brush.linearGradient(IconGradientColors, pt(2f, 2f), pt(62f, 62f)),
            cornerRadius = CornerRadius(17f * s, 17f * s),
        )
        // This gloss layer is white at 35% alpha at the top and fades to transparent halfway down.
        drawRoundRect(
            brush = Brush.verticalGradient(0f to Color.White.copy(alpha = 0.35f), 0.5f to Color.Transparent, startY = 0f, endY = this.size.height),
            cornerRadius = CornerRadius(17f * s, 17f * s),
        )
        // The path is left open and stroked, not filled. Its round caps and joins soften the two
        // ends and the three corners.
        val m = Path().apply {
            moveTo(pt(15f, 45f).x, pt(15f, 45f).y)
            listOf(15f to 19.5f, 32f to 37f, 49f to 19.5f, 49f to 45f).forEach { (x, y) -> lineTo(pt(x, y).x, pt(x, y).y) }
        }
        drawPath(m, Color.White, style = Stroke(width = 6.5f * s, cap = StrokeCap.Round, join = StrokeJoin.Round))
        val tri = Path().apply {
            moveTo(pt(27.5f, 44.5f).x, pt(27.5f, 44.5f).y)
            lineTo(pt(27.5f, 35.5f).x, pt(27.5f, 35.5f).y)
            lineTo(pt(36f, 40f).x, pt(36f, 40f).y)
            close()
        }
        drawPath(tri, Color.White)
    }
}

/** The "Movi47" wordmark - bold "Movi" + gradient-filled "47". */
@Composable
fun Movi47Wordmark(fontSize: TextUnit = 19.sp) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        Text("Movi", color = Ink1, fontSize = fontSize, fontWeight = FontWeight.Black, letterSpacing = 0.5.sp)
        // No start or end is given, so the gradient spans the whole area of the "47" text.
        Text(
            "47",
            fontSize = fontSize,
            fontWeight = FontWeight.Black,
            style = TextStyle(
                brush = Brush.linearGradient(
                    colors = BrandGradientColors,
                ),
            ),
        )
    }
}
