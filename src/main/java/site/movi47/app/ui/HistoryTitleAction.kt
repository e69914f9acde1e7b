/*
 * Wraps one history entry as a no-argument callback that reports its id and media type.
 */
package site.movi47.app.ui

import site.movi47.app.data.HistoryItem

internal class HistoryTitleAction(
    private val onOpenTitle: (Int, String) -> Unit,
    private val h: HistoryItem
) : () -> Unit {
    override fun invoke() {
        onOpenTitle(h.idInt, h.mediaType)
    }
}
