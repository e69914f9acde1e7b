package site.movi47.app.ui

/**
 * Keyed-items key lookup: the key of the item at a position, from the
 * caller-provided key lambda.
 */
class ItemKeyLookup(private val key: (Any?) -> Any, private val items: List<Any>) :
    Function1<Int, Any> {
    /**
     * An out-of-range index throws IndexOutOfBoundsException. key receives the item, not its
     * position.
     */
    override operator fun invoke(index: Int): Any = key(items[index])
}
