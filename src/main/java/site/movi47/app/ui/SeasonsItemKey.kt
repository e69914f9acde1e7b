/*
 * Maps a season-list index to the key computed for that item.
 */
package site.movi47.app.ui

class SeasonsItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
