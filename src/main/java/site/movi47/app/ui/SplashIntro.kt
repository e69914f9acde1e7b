/*
 * Plays a timed splash animation, then hands control back through onDone. Six Animatables, each
 * kept with remember so their values survive recomposition, drive separate layers: the badge scale
 * and fade, the wordmark, the tag lines, the progress bar and a whole-screen exit fade. Four
 * LaunchedEffect coroutines keyed on Unit start together on first composition and stagger
 * themselves with delays. Only the bar coroutine calls onDone, after the bar fills and the screen
 * fades out, about 1.82 s in. An infinite transition pulses the halo independently of this
 * timeline.
 */
package site.movi47.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/* ============================================================
 *  Splash intro — a short branded animation before the
 *  interface appears. Purely cosmetic; ~1.8s then calls [onDone].
 * ============================================================ */

@Composable
fun SplashIntro(onDone: () -> Unit) {
  // Starts at 0.55 so the badge grows in; the spring with damping 0.55 overshoots past 1 before
  // settling.
  val scale = remember { Animatable(0.55f) }
  val alpha = remember { Animatable(0f) }
  val wordAlpha = remember { Animatable(0f) }
  val tagAlpha = remember { Animatable(0f) }
  val barFill = remember { Animatable(0f) }
  // Runs from 1 to 0, so the screen stays fully visible until the final fade.
  val exit = remember { Animatable(1f) }

  // a soft, slowly-breathing halo behind the mark
  val glow = rememberInfiniteTransition(label = "glow")
  // Reverse mode swings between 0.35 and 0.75 over 1100 ms each way, forever. The Canvas
  // multiplies it by alpha.value, so the halo stays hidden until the badge fades in.
  val haloPulse by glow.animateFloat(
    initialValue = 0.35f,
    targetValue = 0.75f,
    animationSpec = infiniteRepeatable(
      animation = tween(1100, easing = FastOutSlowInEasing),
      repeatMode = RepeatMode.Reverse
    ),
    label = "g"
  )

  // Both steps run in one coroutine, so the spring starts only after the 260 ms fade and the badge
  // pops while it is already visible.
  LaunchedEffect(Unit) {
    alpha.animateTo(1f, tween(260))
    scale.animateTo(1f, spring(dampingRatio = 0.55f, stiffness = 260f))
  }
  // The wordmark starts as the badge fade ends at 260 ms and finishes at 780 ms.
  LaunchedEffect(Unit) {
    delay(260)
    wordAlpha.animateTo(1f, tween(520, easing = FastOutSlowInEasing))
  }
  // The tag texts fade in from 620 ms to 1040 ms.
  LaunchedEffect(Unit) {
    delay(620)
    tagAlpha.animateTo(1f, tween(420))
  }
  // The bar fills from 500 to 1500 ms, the screen fades from 1500 to 1820 ms, and then onDone runs
  // once. If the composable leaves composition earlier, this coroutine is cancelled and onDone is
  // never called.
  LaunchedEffect(Unit) {
    delay(500)
    barFill.animateTo(1f, tween(1000, easing = LinearOutSlowInEasing))
    exit.animateTo(0f, tween(320))
    onDone()
  }

  // The graphicsLayer alpha fades the whole tree at once for the exit, including the halo and the
  // bottom text.
  Box(
    Modifier
      .fillMaxSize()
      .graphicsLayer { this.alpha = exit.value }
      .background(
        Brush.radialGradient(
          listOf(Color(0xFF1C1430), Bg0),
          radius = 1400f
        )
      ),
    contentAlignment = Alignment.Center
  ) {
    // halo behind the mark
    Canvas(Modifier.size(320.dp).alpha(haloPulse * alpha.value)) {
      drawCircle(
        Brush.radialGradient(
          listOf(Violet.copy(alpha = 0.55f), Color.Transparent),
          center = Offset(size.width / 2, size.height / 2),
          radius = size.minDimension / 2
        )
      )
    }

    Column(horizontalAlignment = Alignment.CenterHorizontally) {
      // the mark
      Box(Modifier.scale(scale.value).alpha(alpha.value)) {
        Movi47Badge(size = 112.dp)
      }
      Spacer(Modifier.height(26.dp))
      // wordmark slides up into place
      Box(
        Modifier.graphicsLayer {
          this.alpha = wordAlpha.value
          // At wordAlpha 0.5 the wordmark sits 13 pixels below its place, and at 1 the offset is
          // 0. translationY is in pixels, not dp.
          translationY = (1f - wordAlpha.value) * 26f
        }
      ) {
        Movi47Wordmark(fontSize = 42.sp)
      }
      Spacer(Modifier.height(10.dp))
      Text(
        "MOVIES · SERIES · ANIME · SHORTS",
        color = Ink3,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 3.sp,
        modifier = Modifier.alpha(tagAlpha.value)
      )

      Spacer(Modifier.height(34.dp))
      // progress bar that fills over the intro
      Box(
        Modifier
          .width(140.dp)
          .height(3.dp)
          .clip(RoundedCornerShape(99.dp))
          .background(Color.White.copy(alpha = 0.08f))
      ) {
        // fillMaxWidth treats barFill as a fraction of the 140 dp track, so a value of 0.5 gives a
        // 70 dp fill.
        Box(
          Modifier
            .fillMaxHeight()
            .fillMaxWidth(barFill.value)
            .clip(RoundedCornerShape(99.dp))
            .background(
              Brush.horizontalGradient(
                listOf(
                  Violet.copy(alpha = 0.2f),
                  VioletLight,
                  Coral
                )
              )
            )
        )
      }
    }

    // bottom line, fades in with the tag line
    Text(
      "Your cinema, everywhere",
      color = Ink3.copy(alpha = 0.7f),
      fontSize = 11.sp,
      modifier = Modifier
        .align(Alignment.BottomCenter)
        .navigationBarsPadding()
        .padding(bottom = 28.dp)
        .alpha(tagAlpha.value)
    )
  }
}
