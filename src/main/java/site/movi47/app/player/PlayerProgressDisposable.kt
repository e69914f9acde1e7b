package site.movi47.app.player

import androidx.compose.runtime.DisposableEffectResult

/** Reports the playback position and duration in seconds when the effect is disposed. */
internal class PlayerProgressDisposable(
    private val controller: PlayerController,
    private val onProgress: (Long, Long) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        val total = controller.duration
        val pos = controller.player.currentPosition
        // Dividing by 1000 truncates, so 90500 becomes 90. Nothing is reported unless both values
        // are positive.
        if (total > 0L && pos > 0L) onProgress(pos / 1000L, total / 1000L)
    }
}
