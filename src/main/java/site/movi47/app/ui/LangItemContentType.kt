/*
 * Maps a list index to a content type by applying contentType to the item at that index.
 */
package site.movi47.app.ui

class LangItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
