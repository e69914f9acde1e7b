/*
 * Turns a per-item key function into an index-based one over the captured list.
 */
package site.movi47.app.ui

import site.movi47.app.data.HistoryItem

internal class ItemKeyLambda(
    private val key: (HistoryItem) -> Any,
    private val items: List<HistoryItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
