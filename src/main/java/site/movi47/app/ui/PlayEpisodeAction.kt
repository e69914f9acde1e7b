/*
 * Bundles what is needed to start one episode into a no-argument callback that a click handler can
 * hold. When invoked, it passes the captured context, details state, id, type and season state to
 * play, along with the episode's number.
 */
package site.movi47.app.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import site.movi47.app.data.EpisodeRef
import site.movi47.app.data.TitleDetails

internal class PlayEpisodeAction(
    private val ep: EpisodeRef,
    private val ctx: Context,
    private val detailsState: MutableState<TitleDetails>,
    private val id: Int,
    private val type: String,
    private val seasonState: MutableIntState,
) : () -> Unit {
    /**
     * Only ep.number is taken from the episode reference; every other argument is forwarded
     * exactly as captured.
     */
    override fun invoke() {
        // Play this episode.
        playEpisode(ctx, detailsState, id, type, seasonState, ep.number)
    }
}

// Plays the given episode of the selected season.
private fun playEpisode(ctx: Context, detailsState: MutableState<TitleDetails>, id: Int, type: String, seasonState: MutableIntState, number: Int) {
    play(ctx, detailsState, id, type, seasonState, number)
}
