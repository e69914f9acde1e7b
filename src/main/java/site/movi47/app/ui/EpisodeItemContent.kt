/*
 * Renders one lazy-list episode row: it takes the episode at the given index and pairs it with a
 * remembered PlayEpisodeAction that carries the shared details and season state.
 */
package site.movi47.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import site.movi47.app.data.EpisodeRef
import site.movi47.app.data.TitleDetails

internal class EpisodeItemContent(
    private val items: List<EpisodeRef>,
    private val details: TitleDetails,
    private val context: Context,
    private val id: Int,
    private val type: String,
    private val dState: MutableState<TitleDetails>,
    private val seasonState: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val ep = items[index]
        // Recompositions with the same context, id, type and episode reuse one action instance.
        val clicks = remember(context, id, type, ep) {
            PlayEpisodeAction(
                ep = ep,
                ctx = context,
                detailsState = dState,
                id = id,
                type = type,
                seasonState = seasonState,
            )
        }
        EpisodeRow(
            ep = ep, d = details, onClick = clicks
        )
    }
}
