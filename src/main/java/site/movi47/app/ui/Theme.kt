/*
 * Holds the brand colors, gradients and text styles, and wraps content in a dark Material 3 theme
 * built from them. The palette values feed the private color scheme, which Movi47Theme passes to
 * MaterialTheme together with the typography.
 */
package site.movi47.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Brand palette
val Violet = Color(0xFF8B5CF6)
val VioletLight = Color(0xFFC4B5FD)
val Coral = Color(0xFFFF6475)
val Pink = Color(0xFFFB7185)
val Bg0 = Color(0xFF0B0B10)
val Bg1 = Color(0xFF131219)
val Surface1 = Color(0xFF1A1922)
val Ink1 = Color(0xFFF7F5F2)
val Ink2 = Color(0xFFB9B6C4)
val Ink3 = Color(0xFF7E7B8C)

/**
 * With no offsets given, linearGradient spans from the top-left to the bottom-right of the drawn
 * area.
 */
val CtaGradient = Brush.linearGradient(listOf(Color(0xFFA78BFA), Violet))
val AvatarGradient = Brush.linearGradient(listOf(VioletLight, Pink))

/** Serif title font. */
val TitleSerif = FontFamily.Serif

/**
 * Only these roles are set; every other color role keeps darkColorScheme's default.
 */
private val scheme = darkColorScheme(
    primary = Violet,
    onPrimary = Color.White,
    secondary = Coral,
    background = Bg0,
    onBackground = Ink1,
    surface = Bg1,
    onSurface = Ink1,
    surfaceVariant = Surface1,
    onSurfaceVariant = Ink2,
)

/**
 * Styles not listed here keep Typography's defaults.
 */
private val typography = Typography(
    headlineLarge = TextStyle(fontSize = 28.sp, fontWeight = FontWeight.ExtraBold),
    headlineSmall = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Bold),
    titleMedium = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
    bodyMedium = TextStyle(fontSize = 14.sp, lineHeight = 20.sp),
    labelSmall = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Medium, letterSpacing = 1.sp),
)

@Composable
fun Movi47Theme(content: @Composable () -> Unit) {
    // Children read these values through MaterialTheme.colorScheme and MaterialTheme.typography.
    MaterialTheme(colorScheme = scheme, typography = typography, content = content)
}
