/*
 * Wraps one history entry as a no-argument callback that starts playback of that entry when
 * invoked.
 */
package site.movi47.app.ui

import android.content.Context
import site.movi47.app.data.HistoryItem
import site.movi47.app.player.launchPlayer

internal class HistoryPlayerAction(
    private val ctx: Context,
    private val h: HistoryItem
) : () -> Unit {
    override fun invoke() {
        // Season and episode go only for TV items; the image falls back from backdrop to poster.
        launchPlayer(
            ctx,
            h.idInt,
            h.mediaType,
            if (h.isTv) h.season else null,
            if (h.isTv) h.episode else null,
            h.title,
            h.backdrop ?: h.poster ?: ""
        )
    }
}
