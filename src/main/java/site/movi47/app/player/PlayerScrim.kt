/*
 * Holds a full-screen gradient scrim written as an AnimatedVisibilityScope lambda, so it can be
 * passed directly as AnimatedVisibility content.
 */
package site.movi47.app.player

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

internal object PlayerScrim {
    // Full-size scrim, darkened at the top and bottom edges.
    val content: @Composable AnimatedVisibilityScope.() -> Unit = {
        Box(modifier = Modifier.fillMaxSize().background(brush = Brush.verticalGradient(colorStops =
                *arrayOf(
                    0.0f to (Color.Companion.Black.copy(alpha = 0.6f)),
                    0.22f to (Color.Companion.Transparent),
                    0.6f to (Color.Companion.Transparent),
                    1.0f to (Color.Companion.Black.copy(alpha = 0.82f)),
                ))))
    }
}
