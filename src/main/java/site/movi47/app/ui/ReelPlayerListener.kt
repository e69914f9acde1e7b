/*
 * Relays player events to the reel screen. When playback ends, it scrolls the pager to the next
 * episode. It mirrors every change in playing state into the shared playing MutableState.
 */
package site.movi47.app.ui

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.media3.common.Player
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import site.movi47.app.data.ShortEpisode

// Moves the pager on to the next episode once the current one has finished playing.
class ReelPlayerListener internal constructor(private val pager: PagerState, private val episodes: SnapshotStateList<ShortEpisode>, private val scope: CoroutineScope, private val playing: MutableState<Boolean>) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        // Advances only when a next page exists. With 5 episodes and page 3 settled, 4 < 5, so it
        // scrolls to page 4; at page 4 it does nothing. runCatching discards any failure of the
        // scroll.
        if (state == Player.STATE_ENDED && pager.settledPage + 1 < episodes.size) scope.launch { runCatching { pager.animateScrollToPage(pager.settledPage + 1) } }
    }
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        playing.value = isPlaying
    }
}
