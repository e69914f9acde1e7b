/*
 * Serves as a DisposableEffect result: on dispose, it detaches the stored listener from the player
 * so it stops receiving events.
 */
package site.movi47.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class PlayerListenerRemoval(private val player: ExoPlayer, private val listener: ReelPlayerListener) : DisposableEffectResult {
    override fun dispose() = player.removeListener(listener)
}
