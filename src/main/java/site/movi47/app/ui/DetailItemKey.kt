/*
 * Maps a list index to the key contentType computes for that item.
 */
package site.movi47.app.ui

class DetailItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
