package site.movi47.app.ui

import site.movi47.app.data.HistoryItem

/**
 * Key function that returns null for every item.
 */
private object NullItemKey : (HistoryItem) -> Nothing? {
    override fun invoke(item: HistoryItem): Nothing? = null
}
