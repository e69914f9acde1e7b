package site.movi47.app.ui

import android.view.SurfaceView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import site.movi47.app.data.Net
import site.movi47.app.data.ShortEpisode

/** Episodes fetched per request. */
private const val REEL_RANGE = 10

/** A drama's episodes as a vertical reel; one player plays the page the reel has settled on. */
@Composable
fun ShortsReelScreen(initialKey: String, title: String, total: Int, onBack: () -> Unit) {
    val context = LocalContext.current
    val episodes = remember { mutableStateListOf<ShortEpisode>() }
    val pager = rememberPagerState { episodes.size }
    val playing = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val player = remember { ExoPlayer.Builder(context).build() }
    DisposableEffect(player) { PlayerReleaseResult(player) }
    DisposableEffect(player, pager) {
        val listener = ReelPlayerListener(pager, episodes, scope, playing)
        player.addListener(listener)
        PlayerListenerRemoval(player, listener)
    }
    LaunchedEffect(initialKey) {
        while (episodes.size < total) {
            // The next range is fetched once the reel is within three episodes of the loaded end.
            snapshotFlow { pager.settledPage >= episodes.size - 3 }.first { it }
            val start = episodes.size + 1
            val range = runCatching {
                withContext(Dispatchers.IO) { Net.api.shortEpisodes(initialKey, start, minOf(start + REEL_RANGE - 1, total)) }
            }.getOrNull()
            if (range == null || range.items.isEmpty()) break
            episodes.addAll(range.items)
        }
    }
    val current = episodes.getOrNull(pager.settledPage)
    LaunchedEffect(current?.url) {
        if (current != null) {
            player.setMediaItem(MediaItem.fromUri(current.url))
            player.prepare()
            player.playWhenReady = true
        }
    }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        VerticalPager(pager, Modifier.fillMaxSize(), key = { episodes[it].episode }) { page ->
            val episode = episodes[page]
            Box(Modifier.fillMaxSize()) {
                AsyncImage(episode.cover, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                if (page == pager.settledPage) AndroidView(
                    factory = { SurfaceView(it).also(player::setVideoSurfaceView) },
                    modifier = Modifier.fillMaxSize(),
                    onRelease = { player.clearVideoSurfaceView(it) },
                )
                Row(
                    Modifier.align(Alignment.BottomStart).navigationBarsPadding().padding(18.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Episode ${episode.episode} / $total", Modifier.weight(1f), color = Ink1, fontSize = 14.sp)
                    Spacer(Modifier.width(12.dp))
                    Box(
                        Modifier.size(48.dp).clip(CircleShape).background(Violet)
                            .clickable { if (playing.value) player.pause() else player.play() },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            if (playing.value) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                            if (playing.value) "Pause" else "Play", tint = Color.White,
                        )
                    }
                }
            }
        }
        Box(Modifier.statusBarsPadding().padding(horizontal = 18.dp)) { ScreenTitle("NOW PLAYING", title, onBack) }
    }
}
