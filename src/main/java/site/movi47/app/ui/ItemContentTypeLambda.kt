/*
 * Turns a per-item content-type function into an index-based one that reads the captured list.
 */
package site.movi47.app.ui

import site.movi47.app.data.HistoryItem

internal class ItemContentTypeLambda(
    private val contentType: (HistoryItem) -> Any?,
    private val items: List<HistoryItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
