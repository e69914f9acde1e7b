package site.movi47.app.ui

/**
 * Key function that returns null for every item.
 * Returns null for every item. Used as a content type, this puts all items in one shared type.
 */
object NullItemKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
