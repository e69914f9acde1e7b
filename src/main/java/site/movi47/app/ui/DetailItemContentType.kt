/*
 * Maps a list index to its item's content type through contentType.
 */
package site.movi47.app.ui

class DetailItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
