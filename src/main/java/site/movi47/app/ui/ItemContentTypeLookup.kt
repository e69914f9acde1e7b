/*
 * Maps a list index to its item's content type using the supplied lambda.
 */
package site.movi47.app.ui

class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
