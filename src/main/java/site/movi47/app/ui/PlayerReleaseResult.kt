/*
 * Serves as a DisposableEffect result that releases the ExoPlayer on dispose, so the player must
 * not be used afterwards.
 */
package site.movi47.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class PlayerReleaseResult(private val player: ExoPlayer) : DisposableEffectResult {
    override fun dispose() = player.release()
}
